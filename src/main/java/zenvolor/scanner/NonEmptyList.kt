package zenvolor.scanner

/**
 * A read-only list that holds at least one element, so a rejected outcome always names a failure.
 * Built only through [of] or [from]; [from] gives null for an empty list.
 */
class NonEmptyList<out T> private constructor(private val items: List<T>) : AbstractList<T>() {
    val head: T get() = items.first()

    override val size: Int get() = items.size

    override fun get(index: Int): T = items[index]

    companion object {
        fun <T> of(first: T, vararg rest: T): NonEmptyList<T> = NonEmptyList(listOf(first) + rest)

        fun <T> from(items: Collection<T>): NonEmptyList<T>? = if (items.isEmpty()) null else NonEmptyList(items.toList())
    }
}
