package com.altatix.eventlog

/**
 * A snapshot of a log: the positions it covers, what it retains,
 * what eviction and clear have dropped, and whether it is closed.
 */
data class LogStats(
    val firstPosition: Long,
    val nextPosition: Long,
    val entries: Int,
    val retainedBytes: Long,
    val droppedPositions: Long,
    val droppedBytes: Long,
    val closed: Boolean
)
