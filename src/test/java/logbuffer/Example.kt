/*
 * Shares one LogBuffer between the main thread, which appends, and a follower on
 * Dispatchers.Default; only close lets the follower's flow finish, so join must come after it.
 */
package logbuffer

import com.altatix.eventlog.LogLimits
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Appends each line of standard input to a small log while a follower prints its pages,
 * then closes the log and prints its statistics.
 */
fun main() = runBlocking {
    val log = LogBuffer<String>(LogLimits(maxBytes = 256, maxEntries = 4))
    val follower = launch(Dispatchers.Default) {
        log.readPages(0, maxBytes = 64).collect { page ->
            println("page ${page.entries.map { it.value }} next=${page.next} end=${page.end} " +
                "missing=${page.missing} closed=${page.closed}")
        }
    }
    // Each line takes one position and weighs its length.
    generateSequence(::readLine).forEach { log.append(it, size = 1, weight = it.length) }
    log.close()
    follower.join()
    println(log.stats())
}
