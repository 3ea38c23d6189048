/*
 * Checks ChunkedEntryList against an ArrayList model: every dropAndAppend must yield the model's
 * values and leave the list it was called on reading as before.
 */
package logbuffer

import kotlin.test.Test
import kotlin.test.assertEquals

class ChunkedEntryListTest {
    private fun ChunkedEntryList<Int>.values() = (0 until size).map { get(it).value }

    @Test
    fun `entries read back unchanged after drops inside the first, a middle and the last chunk`() {
        var list = ChunkedEntryList.empty<Int>()
        val model = ArrayList<Int>()
        var next = 0
        // 200 entries make chunks of 64, 64, 64 and 8. Then 10 drops inside the first chunk, 100
        // inside a middle one, 18 at a chunk's start, 130 inside the last, 64 at a full last one.
        val drops = List(200) { 0 } + listOf(10, 0, 100) + List(60) { 0 } + listOf(18, 130) +
            List(121) { 0 } + listOf(64, 0)
        for (drop in drops) {
            val before = list
            val snapshot = model.toList()
            // Each entry is one position wide at a position equal to its value, so values double
            // as positions.
            list = list.dropAndAppend(LogEntry(next.toLong(), 1, 1, next), drop)
            repeat(drop) { model.removeAt(0) }
            model.add(next++)
            assertEquals(model, list.values(), "after dropping $drop")
            assertEquals(snapshot, before.values(), "the source list after dropping $drop")
        }
        // Since positions equal values, model[40] maps back to index 40, and the next unused
        // position maps to size.
        assertEquals(40, list.indexOfPosition(model[40].toLong()))
        assertEquals(list.size, list.indexOfPosition(next.toLong()))
    }
}
