package com.altatix.eventlog

/**
 * The gap position..<end before a page's entries that the log no longer holds. It is
 * replayable when it lies before the checkpoint (the start or the last clear), not when
 * its entries were dropped for room.
 */
data class Missing(
    val position: Long,
    val end: Long,
    val replayable: Boolean
)
