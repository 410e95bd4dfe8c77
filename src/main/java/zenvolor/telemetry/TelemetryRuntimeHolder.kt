package zenvolor.telemetry

import android.content.Context
import zenvolor.bt.ConnectionStateRepository

/** Creates telemetry bindings from the build's public telemetry configuration. */
object TelemetryRuntimeHolder {
    @Volatile
    private var debugFactory: ((Context) -> DebugTelemetryRuntime)? = null

    /**
     * Always rejects the factory: debug runtimes cannot be installed in this build.
     */
    fun installDebugFactory(factory: (Context) -> DebugTelemetryRuntime) {
        // Throws IllegalStateException on every call, so the debug factory stays null.
        check(false)
    }

    /**
     * Binds the configured runtime to the repository, or returns null when no
     * runtime is configured or creating it fails.
     */
    fun bind(
        context: Context,
        repository: ConnectionStateRepository,
    ): TelemetryRuntimeBinding? {
        // A missing or failing build configuration disables telemetry instead of crashing the
        // caller.
        val configured = runCatching {
            PublicTelemetryConfig.fromBuild()
        }.getOrNull() ?: return null
        val runtime = runCatching {
            // The application context keeps the binding from holding on to a shorter-lived context
            // such as an Activity.
            configured.runtime(context.applicationContext)
        }.getOrNull() ?: return null
        return TelemetryRuntimeBinding(
            context = context.applicationContext,
            repository = repository,
            installation = runtime,
        )
    }
}
