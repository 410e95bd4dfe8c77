package zenvolor.scanner

/** A read-only list that holds at least one element. */
class NonEmptyList<out T> private constructor(private val items: List<T>) : List<T> by items {

    override fun equals(other: Any?): Boolean = items == other

    override fun hashCode(): Int = items.hashCode()

    override fun toString(): String = items.toString()

    companion object {
        fun <T> of(first: T, vararg rest: T): NonEmptyList<T> = NonEmptyList(listOf(first) + rest)

        /** Null for an empty list; otherwise a copy, so later changes to [list] are not seen. */
        fun <T> from(list: List<T>): NonEmptyList<T>? = if (list.isEmpty()) null else NonEmptyList(list.toList())
    }
}
