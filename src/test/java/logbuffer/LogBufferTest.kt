/*
 * Exercises LogBuffer through append, readPage, readPages, clear, close and stats, comparing whole
 * LogPage, LogEntry, Missing and LogStats values. Limits are kept small so eviction starts after a
 * few appends. Positions advance by each append's size, while weight counts against maxBytes.
 */
package logbuffer

import com.altatix.eventlog.LogLimits
import com.altatix.eventlog.LogPage
import com.altatix.eventlog.LogStats
import com.altatix.eventlog.Missing
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LogBufferTest {
    private fun LogPage<String>.values() = entries.map { it.value }

    @Test
    fun `a new log is empty at its position`() {
        val log = LogBuffer<String>(LogLimits(100, 10), position = 5)
        val page = log.readPage(5, 100)
        // An empty log at 5 reads as a page with no entries whose next and end are both 5.
        assertEquals(LogPage<String>(emptyList(), 5, 5), page)
        assertEquals(5, log.append("a", 1, 1)!!.position)
    }

    @Test
    fun `append covers its positions at the next position and may close the log`() {
        val log = LogBuffer<String>(LogLimits(100, 10))
        val first = log.append("a", 2, 10)!!
        // Size 2 from position 0 covers 0 and 1, so end is 2 and the next append starts there.
        assertEquals(0L..1L, first.position until first.end)
        // Appending with closed = true still stores b, at 2 to 4; only later appends return null.
        assertEquals(LogEntry(2, 3, 0, "b"), log.append("b", 3, 0, closed = true))
        assertTrue(log.isClosed)
        assertNull(log.append("c", 1, 1))
        assertEquals(listOf("a", "b"), log.readPage(0, 100).values())
    }

    @Test
    fun `the code's refusals`() {
        val log = LogBuffer<String>(LogLimits(100, 10))
        // Refused: a negative start, size zero, negative weight, a weight of 101 over maxBytes
        // 100, and a zero page budget.
        assertFailsWith<IllegalArgumentException> { LogBuffer<String>(LogLimits(100, 10), -1) }
        assertFailsWith<IllegalArgumentException> { log.append("a", 0, 1) }
        assertFailsWith<IllegalArgumentException> { log.append("a", 1, -1) }
        assertFailsWith<IllegalArgumentException> { log.append("a", 1, 101) }
        assertFailsWith<IllegalArgumentException> { log.readPage(0, 0) }
        assertFailsWith<IllegalArgumentException> { log.readPages(0, 0) }
        // No refused append left an entry behind.
        assertEquals(0, log.stats().entries)
    }

    @Test
    fun `an append drops the oldest entries to fit the byte and the entry limit`() {
        val bytes = LogBuffer<String>(LogLimits(100, 10))
        // 40 + 40 + 30 = 110 evicts entry 0, leaving 70; adding 60 makes 130 and evicts entry 1,
        // leaving 30 + 60 = 90.
        listOf(40, 40, 30, 60).forEachIndexed { i, weight -> bytes.append("$i", 1, weight) }
        assertEquals(listOf("2", "3"), bytes.readPage(2, 1000).values())
        assertEquals(90, bytes.stats().retainedBytes)
        // An entry of the whole budget leaves room for no other.
        bytes.append("4", 1, 100)
        assertEquals(listOf("4"), bytes.readPage(0, 1000).values())

        val count = LogBuffer<String>(LogLimits(1000, 3))
        // With maxEntries 3, the fourth and fifth appends each evict the oldest, so positions 2 to
        // 4 remain.
        repeat(5) { count.append("$it", 1, 1) }
        assertEquals(listOf("2", "3", "4"), count.readPage(2, 1000).values())
        assertEquals(2, count.stats().firstPosition)
    }

    @Test
    fun `a page reads from the entry that ends after the position, within its budget`() {
        val log = LogBuffer<String>(LogLimits(1000, 10))
        // a covers 0 and 1, b covers 2 and c covers 3, so the log ends at 4.
        log.append("a", 2, 60)
        log.append("b", 1, 50)
        log.append("c", 1, 10)
        // The entry that covers position 1 is included; b would pass the budget of 100.
        assertEquals(LogPage(listOf(LogEntry(0, 2, 60, "a")), 2, 4), log.readPage(1, 100))
        // b's 50 plus c's 10 equals the budget of 60 exactly, and both are taken.
        assertEquals(listOf("b", "c"), log.readPage(2, 60).values())
        // The first entry is taken even when heavier than the budget.
        assertEquals(listOf("b"), log.readPage(2, 1).values())
        // A position at or past the end reads as an empty page at the end.
        assertEquals(LogPage<String>(emptyList(), 4, 4), log.readPage(9, 100))
    }

    @Test
    fun `a gap is replayable before the checkpoint and not when dropped for room`() {
        val log = LogBuffer<String>(LogLimits(1000, 2), position = 10)
        // Starting at 10 puts the checkpoint there, so 0 until 10 is missing but replayable.
        assertEquals(Missing(0, 10, replayable = true), log.readPage(0, 100).missing)
        // With maxEntries 2, appending c evicts a at 10, so that gap was lost to room and is not
        // replayable.
        listOf("a", "b", "c").forEach { log.append(it, 1, 1) }
        val dropped = log.readPage(10, 100)
        assertEquals(Missing(10, 11, replayable = false), dropped.missing)
        assertEquals(listOf("b", "c"), dropped.values())

        // The clear leaves the log at 13 and makes 13 the checkpoint; d, e and f take 13 to 15,
        // and f's append evicts d.
        log.clear()
        listOf("d", "e", "f").forEach { log.append(it, 1, 1) }
        // The checkpoint at 13 is itself dropped: the replayable part comes first, on its own.
        assertEquals(LogPage<String>(emptyList(), 13, 16, Missing(0, 13, true)), log.readPage(0, 100))
        val rest = log.readPage(13, 100)
        // Reading from the checkpoint reports only the evicted d, 13 until 14, as missing.
        assertEquals(Missing(13, 14, replayable = false), rest.missing)
        assertEquals(listOf("e", "f"), rest.values())
    }

    @Test
    fun `a follower gets each page as it arrives and ends once the log is closed and read`() =
        runBlocking {
            // The timeout makes a flow that never completes fail the test instead of hanging it.
            withTimeout(10_000) {
                val log = LogBuffer<String>(LogLimits(100, 10))
                log.append("a", 1, 1)
                val pages = Channel<LogPage<String>>(Channel.UNLIMITED)
                // A budget of 1 with entries of weight 1 lets each page hold just its first entry,
                // so each append arrives as its own page.
                val follower = launch { log.readPages(0, maxBytes = 1).collect { pages.send(it) } }
                assertEquals(listOf("a"), pages.receive().values())
                log.append("b", 1, 1)
                log.append("c", 1, 1)
                assertEquals(listOf("b"), pages.receive().values())
                assertEquals(listOf("c"), pages.receive().values())
                log.append("d", 1, 1)
                // The follower ends only because the log is closed and d has been read; its last
                // page carries d with closed set.
                log.close()
                follower.join()
                assertEquals(LogPage(listOf(LogEntry(3, 1, 1, "d")), 4, 4, closed = true), pages.receive())
                // Nothing is sent after the closed page.
                assertTrue(pages.isEmpty)
            }
        }

    @Test
    fun `clear drops every entry and moves the checkpoint to the end`() {
        val log = LogBuffer<String>(LogLimits(100, 10))
        log.append("a", 2, 5)
        log.clear()
        // Clearing a's positions 0 and 1 moves first and next to 2, and 0 until 2 reads as
        // replayable.
        assertEquals(LogPage<String>(emptyList(), 2, 2, Missing(0, 2, true)), log.readPage(0, 100))
        val stats = log.stats()
        log.clear()
        // A clear on an empty log changes no statistic, so nothing is counted as dropped twice.
        assertEquals(stats, log.stats())
        assertEquals(2, log.append("b", 1, 1)!!.position)
    }

    @Test
    fun `close ends appends, marks pages and is done once`() {
        val log = LogBuffer<String>(LogLimits(100, 10))
        log.append("a", 1, 1)
        log.close()
        val stats = log.stats()
        log.close()
        // A second close leaves every statistic as the first one left it.
        assertEquals(stats, log.stats())
        assertTrue(stats.closed)
        assertNull(log.append("b", 1, 1))
        assertTrue(log.readPage(0, 100).closed)
    }

    @Test
    fun `stats count what eviction and clear drop`() {
        val log = LogBuffer<String>(LogLimits(100, 3))
        // Each weighs 30 against 100 bytes and 3 entries: d evicts a (1 position) and e evicts b
        // (2 positions), leaving c, d, e at 3 to 5 with 90 bytes, and 3 positions and 60 bytes
        // dropped.
        listOf("a" to 1, "b" to 2, "c" to 1, "d" to 1, "e" to 1).forEach { (value, size) ->
            log.append(value, size, 30)
        }
        assertEquals(LogStats(3, 6, 3, 90, 3, 60, false), log.stats())
        log.clear()
        // Clear drops 3 to 5 as well: 6 positions and 60 + 90 = 150 bytes dropped, first and next
        // both 6.
        assertEquals(LogStats(6, 6, 0, 0, 6, 150, false), log.stats())
    }
}
