/*
 * Holds a buffer snapshot that LogBuffer replaces whole by compare-and-set, and indexOf
 * binary-searches its entries by end.
 */
package logbuffer

internal class LogState<out T>(
    val entries: ChunkedEntryList<T>,
    val firstPosition: Long,
    val nextPosition: Long,
    val retainedBytes: Long,
    val droppedPositions: Long,
    val droppedBytes: Long,
    val checkpoint: Long,
    val closed: Boolean
) {
    fun indexOf(position: Long): Int = entries.indexOfPosition(position)
}
