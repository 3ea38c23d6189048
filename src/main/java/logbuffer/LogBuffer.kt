/*
 * Keeps a bounded, append-only log in memory for concurrent callers without locks. Every change
 * builds a new LogState and installs it with compareAndSet on one AtomicReference, and it retries
 * from a fresh snapshot if another caller swapped first. After each successful swap the version
 * flow is bumped so that waiting readers read again. Appends evict the oldest entries to fit the
 * byte and entry limits, clear drops everything and leaves a checkpoint, and close stops further
 * appends.
 */
package logbuffer

import com.altatix.eventlog.LogLimits
import com.altatix.eventlog.LogPage
import com.altatix.eventlog.LogStats
import com.altatix.eventlog.Missing
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.flow.update

internal class LogBuffer<T>(
    private val limits: LogLimits,
    position: Long = 0
) {
    init {
        require(position >= 0L) { "The first position must not be negative" }
    }

    private val state =
        AtomicReference(
            LogState(ChunkedEntryList.empty<T>(), position, position, 0L, 0L, 0L, position, false)
        )
    /**
     * Its value carries no data and only signals readPages collectors that the state changed.
     */
    private val version = MutableStateFlow(0L)

    val isClosed: Boolean get() = state.get().closed

    fun stats(): LogStats {
        val current = state.get()
        return LogStats(
            firstPosition = current.firstPosition,
            nextPosition = current.nextPosition,
            entries = current.entries.size,
            retainedBytes = current.retainedBytes,
            droppedPositions = current.droppedPositions,
            droppedBytes = current.droppedBytes,
            closed = current.closed
        )
    }

    /**
     * size is the number of positions the entry covers, and weight is the bytes it counts against
     * maxBytes. Passing closed = true appends and closes in the same swap, and the method returns
     * null once the log is closed.
     */
    fun append(value: T, size: Int, weight: Int, closed: Boolean = false): LogEntry<T>? {
        require(size > 0) { "An entry stands for at least one position" }
        require(weight.toLong() in 0L..limits.maxBytes) {
            "An entry of $weight bytes does not fit a log of ${limits.maxBytes}"
        }
        while (true) {
            val current = state.get()
            if (current.closed) {
                return null
            }
            // This guards the new entry's end, nextPosition + size, against overflowing Long.
            check(current.nextPosition <= Long.MAX_VALUE - size) {
                "Log cursor overflow at ${current.nextPosition} + $size"
            }
            val entry = LogEntry(current.nextPosition, size, weight, value)
            // Because weight is at most maxBytes, dropping every entry always meets the byte
            // limit.
            val target = limits.maxBytes - weight
            var keptBytes = current.retainedBytes
            var removed: Long = 0
            var dropCount = 0
            // Drop the oldest entries until the new one fits both the byte and the entry limit.
            while (dropCount < current.entries.size &&
                (keptBytes > target || current.entries.size - dropCount + 1 > limits.maxEntries)
            ) {
                val dropped = current.entries[dropCount]
                keptBytes -= dropped.weight
                removed += dropped.size
                dropCount++
            }
            // Example: with maxBytes 100, retained weights 30, 30, 30 and a new weight of 25,
            // target is 75. Dropping one entry leaves 60, so 85 bytes stay retained and
            // droppedBytes grows by 30.
            val kept = current.entries.dropAndAppend(entry, dropCount)
            val stored = LogState(
                entries = kept,
                firstPosition = kept.first().position,
                nextPosition = entry.end,
                retainedBytes = keptBytes + weight,
                droppedPositions = current.droppedPositions + removed,
                droppedBytes = current.droppedBytes + (current.retainedBytes - keptBytes),
                checkpoint = current.checkpoint,
                closed = closed
            )
            // On failure, the whole computation is repeated from the newer snapshot.
            if (state.compareAndSet(current, stored)) {
                version.update { it + 1 }
                return entry
            }
        }
    }

    fun readPage(position: Long, maxBytes: Int): LogPage<T> {
        require(maxBytes > 0) { "A page allows at least one byte" }
        return state.get().page(position, maxBytes)
    }

    fun readPages(position: Long, maxBytes: Int = 256 * 1024): Flow<LogPage<T>> {
        require(maxBytes > 0) { "A page allows at least one byte" }
        return flow {
            var cursor = position.coerceAtLeast(0)
            // Collecting a StateFlow delivers the current value and then conflated updates, so
            // several appends may cause only one wake-up. The inner loop reads every page from the
            // cursor onward, so no entry is skipped.
            emitAll(version.transformWhile {
                while (true) {
                    val page = readPage(cursor, maxBytes)
                    cursor = page.next
                    // An empty page means the reader has caught up, so the collector waits for the
                    // next version, or completes if the log is closed.
                    if (page.isEmpty) {
                        return@transformWhile !page.closed
                    }
                    emit(page)
                }
                // The loop only leaves by return, and this value gives the lambda its Boolean
                // type.
                @Suppress("UNREACHABLE_CODE") true
            })
        }
    }

    fun clear() {
        while (true) {
            val current = state.get()
            if (current.entries.isEmpty) {
                return
            }
            // The retained positions and bytes move to the dropped totals, and the checkpoint
            // marks where the cleared log resumes.
            val next = LogState(
                entries = ChunkedEntryList.empty<T>(),
                firstPosition = current.nextPosition,
                nextPosition = current.nextPosition,
                retainedBytes = 0L,
                droppedPositions = current.droppedPositions +
                    (current.nextPosition - current.firstPosition),
                droppedBytes = current.droppedBytes + current.retainedBytes,
                checkpoint = current.nextPosition,
                closed = current.closed
            )
            if (state.compareAndSet(current, next)) {
                version.update { it + 1 }
                return
            }
        }
    }

    fun close() {
        while (true) {
            val current = state.get()
            if (current.closed) {
                return
            }
            val closed = LogState(
                entries = current.entries,
                firstPosition = current.firstPosition,
                nextPosition = current.nextPosition,
                retainedBytes = current.retainedBytes,
                droppedPositions = current.droppedPositions,
                droppedBytes = current.droppedBytes,
                checkpoint = current.checkpoint,
                closed = true
            )
            if (state.compareAndSet(current, closed)) {
                // The version bump lets readPages collectors see the closed flag and finish.
                version.update { it + 1 }
                return
            }
        }
    }

    private fun LogState<T>.page(requested: Long, maxBytes: Int): LogPage<T> {
        // Reading at or past nextPosition yields an empty page.
        val position = requested.coerceIn(0, nextPosition)

        // The position lies before a checkpoint that is itself no longer retained.
        if (position < checkpoint && checkpoint < firstPosition) {
            // Example: with checkpoint 100 and firstPosition 150, a read at 40 returns a
            // replayable Missing up to the checkpoint and next 100. A read from 100 then gets a
            // Missing up to 150 that is not replayable.
            return LogPage(
                entries = emptyList(),
                next = checkpoint,
                end = nextPosition,
                missing = Missing(position, checkpoint, replayable = true),
                closed = closed
            )
        }

        val missing = if (position < firstPosition) {
            Missing(position, firstPosition, firstPosition <= checkpoint)
        } else {
            null
        }
        val values = ArrayList<LogEntry<T>>()
        // An entry that begins before the start but ends after it is included.
        var index = indexOf(max(position, firstPosition))
        var bytes = 0L
        while (index < entries.size) {
            val entry = entries[index]
            // The first entry is always taken, even if it alone exceeds maxBytes, so every read
            // that finds entries advances the cursor.
            if (values.isNotEmpty() && bytes + entry.weight > maxBytes) {
                break
            }
            values.add(entry)
            bytes += entry.weight
            index++
        }
        val cursor = values.lastOrNull()?.end ?: max(position, firstPosition)
        return LogPage(values, cursor, nextPosition, missing, closed)
    }
}
