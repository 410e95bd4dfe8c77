package zenvolor.bt

/** Marks code that works directly on the live OBD session of the connection controller. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ObdSessionApi
