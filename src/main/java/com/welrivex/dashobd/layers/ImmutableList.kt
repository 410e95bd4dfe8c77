package com.welrivex.dashobd.layers

/**
 * Read-only list over a private copy of [source]: later changes to the source do not show through,
 * and a cast back to a mutable list cannot change it (mutators throw UnsupportedOperationException).
 */
internal class ImmutableList<T>(source: Collection<T>) : AbstractList<T>() {
    private val items = ArrayList(source)

    override val size: Int get() = items.size

    override fun get(index: Int): T = items[index]
}
