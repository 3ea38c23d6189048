/*
 * Holds log entries in an immutable list split into chunks, so that dropping the oldest entries
 * and appending one builds a new list that reuses the unchanged chunk arrays. Only the first chunk
 * may be short at its front and only the last at its end, and every chunk between holds exactly
 * 64, which lets get find a chunk with a shift and a mask. No chunk array is written once a list
 * holds it, and any chunk that changes is copied first.
 */
package logbuffer

/**
 * Immutable list of log entries kept in chunks of 64; the first and the last
 * chunk may be shorter.
 */
@Suppress("UNCHECKED_CAST")
internal class ChunkedEntryList<out T> private constructor(
    private val chunks: Array<Array<Any?>>,
    val size: Int
) {
    val isEmpty: Boolean get() = size == 0

    fun first(): LogEntry<T> {
        if (size == 0) throw NoSuchElementException("No retained entries")
        return chunks[0][0] as LogEntry<T>
    }

    operator fun get(index: Int): LogEntry<T> {
        if (index < 0 || index >= size) {
            throw IndexOutOfBoundsException("Index $index out of bounds for size $size")
        }
        // Indexes past the first chunk count from its end. With a 10-entry first chunk, index 75
        // gives tail 65, which is chunk 2, slot 1.
        val first = chunks[0]
        return if (index < first.size) {
            first[index] as LogEntry<T>
        } else {
            val tail = index - first.size
            chunks[1 + (tail ushr 6)][tail and 63] as LogEntry<T>
        }
    }

    /** Index of the first entry that ends after the given position. */
    fun indexOfPosition(position: Long): Int {
        // The binary search relies on entries being in position order, and it returns size when no
        // entry ends after the position.
        var low = 0
        var high = size
        while (low < high) {
            val middle = (low + high) ushr 1
            if (get(middle).end <= position) low = middle + 1 else high = middle
        }
        return low
    }

    /**
     * Returns a new list without the oldest drop entries and with entry appended, and leaves this
     * list unchanged.
     */
    fun dropAndAppend(entry: LogEntry<@UnsafeVariance T>, drop: Int): ChunkedEntryList<T> {
        if (drop < 0 || drop > size) {
            throw IllegalArgumentException("Cannot drop $drop entries from size $size")
        }
        val nextSize = size - drop + 1
        // This case also covers an empty list, whose chunk array has no first chunk to index.
        if (drop == size) {
            return ChunkedEntryList(arrayOf(arrayOf<Any?>(entry)), 1)
        }

        val first = chunks[0]
        val chunk: Int
        val offset: Int

        if (drop < first.size) {
            chunk = 0
            offset = drop
        } else {
            val tail = drop - first.size
            chunk = 1 + (tail ushr 6)
            offset = tail and 63
        }

        val last = chunks.size - 1
        // When the survivors sit in the last chunk, they are copied with entry into one chunk: 7
        // left of 10 after dropping 3 gives 8 slots. Only a full 64 is shared as it is, and entry
        // then starts its own chunk.
        if (chunk == last) {
            val source = chunks[chunk]
            val survivors = source.size - offset
            val merged = if (survivors < 64) {
                val array = arrayOfNulls<Any>(survivors + 1)
                source.copyInto(array, 0, offset, offset + survivors)[survivors] = entry
                arrayOf(array)
            } else {
                arrayOf(source, arrayOf<Any?>(entry))
            }
            return ChunkedEntryList(merged, nextSize)
        }

        val remaining = last - chunk + 1
        val lastChunk = chunks[last]
        // A full last chunk stays as it is and the entry starts a new one.
        val fill = if (lastChunk.size == 64) 1 else 0
        val nextCount = remaining + fill
        val next = arrayOfNulls<Array<Any?>>(nextCount)

        val newFirst = chunks[chunk]
        // The first surviving chunk is trimmed by copying, unless no slot of it was dropped.
        next[0] = if (offset == 0) newFirst else newFirst.copyOfRange(offset, newFirst.size)
        // This is the number of full chunks between the new first chunk and the last one, which
        // are copied by reference.
        val count = remaining - 2
        if (count > 0) {
            chunks.copyInto(next, 1, chunk + 1, chunk + 1 + count)
        }
        val start = count + 1

        if (fill != 0) {
            next[start] = chunks[last]
            next[start + 1] = arrayOf<Any?>(entry)
        } else {
            val widened = lastChunk.copyOf(lastChunk.size + 1)
            widened[lastChunk.size] = entry
            next[start] = widened
        }
        return ChunkedEntryList(next as Array<Array<Any?>>, nextSize)
    }

    companion object {
        private val EMPTY = ChunkedEntryList<Nothing>(emptyArray(), 0)

        fun <T> empty(): ChunkedEntryList<T> =
            EMPTY as ChunkedEntryList<T>
    }
}
