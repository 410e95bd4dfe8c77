package zenvolor.diagnostic

/** How a module's DTCs may be cleared. */
enum class ModuleClearRoute {
    /** Standard SAE J1979 Mode 04 clear. */
    GenericMode04,

    /** Per-module UDS. */
    UdsPerModule,

    /** BMW DCAN path. */
    BmwDcan,
}
