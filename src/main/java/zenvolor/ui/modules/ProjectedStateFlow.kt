package zenvolor.ui.modules

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

/**
 * A read-only [StateFlow] view onto a parent [StateFlow]. Its `value` and every emission of the
 * parent are mapped through [projection].
 */
class ProjectedStateFlow<S, T>(
    private val source: StateFlow<S>,
    private val projection: (S) -> T
) : StateFlow<T> {
    /**
     * Recomputed on every read and never cached, so the projection should be cheap and free of
     * side effects.
     */
    override val value: T get() = projection(source.value)

    override val replayCache: List<T>
        get() = listOf(value)

    /**
     * Repeats are not filtered: two source values that project to equal results are both emitted.
     */
    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        source.collect { collector.emit(projection(it)) }
    }
}
