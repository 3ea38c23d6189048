package com.altatix.eventlog

import logbuffer.LogEntry

/**
 * One page of entries from a read, with the position to read from next,
 * the end of the log and the gap before the entries, if any.
 */
data class LogPage<out T>(
    val entries: List<LogEntry<T>>,
    val next: Long,
    val end: Long,
    val missing: Missing? = null,
    /** True when the log was closed at the time of the read. */
    val closed: Boolean = false
) {
    /**
     * A page that carries only a gap is not empty, so readers still receive the gap.
     */
    val isEmpty: Boolean
        get() = entries.isEmpty() && missing == null
}
