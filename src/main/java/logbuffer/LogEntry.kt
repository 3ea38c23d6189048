/*
 * Holds one immutable record that covers size positions starting at position and counts weight
 * bytes against the log limit. Equality and hashing compare all four fields, and toString leaves
 * out the value.
 */
package logbuffer

class LogEntry<out T>(
    val position: Long,
    val size: Int,
    val weight: Int,
    val value: T
) {
    init {
        require(size > 0) { "An entry stands for at least one position" }
        require(weight >= 0) { "An entry weight must not be negative" }
    }

    /** First position after this entry. */
    val end: Long get() = position + size

    override fun equals(other: Any?): Boolean =
        this === other || other is LogEntry<*> &&
            position == other.position &&
            size == other.size &&
            weight == other.weight &&
            value == other.value

    override fun hashCode(): Int =
        31 * (31 * (31 * position.hashCode() + size) + weight) + (value?.hashCode() ?: 0)

    override fun toString(): String = "LogEntry($position..<$end, $weight bytes)"
}
