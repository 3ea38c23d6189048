/*
 * Limits a log must satisfy; construction throws IllegalArgumentException unless both bounds are
 * at least one.
 */
package com.altatix.eventlog

/**
 * The bounds of a log: the total weight of its entries in bytes and their count.
 */
data class LogLimits(
    val maxBytes: Long,
    val maxEntries: Int
) {
    init {
        require(maxBytes >= 1L) { "A log holds at least one byte" }
        require(maxEntries >= 1) { "A log holds at least one entry" }
    }
}
