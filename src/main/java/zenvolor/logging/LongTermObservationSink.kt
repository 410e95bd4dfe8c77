package zenvolor.logging

/** Destination for logged signal samples. */
fun interface LongTermObservationSink {
    /**
     * Each call takes one batch and reports its outcome as a LongTermLogResult.
     */
    fun add(samples: List<LoggedSignalSample>): LongTermLogResult
}
