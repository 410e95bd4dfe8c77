package zenvolor.layout

/**
 * Named custom layout slots that an entitled user may save their own
 * dashboard layout configuration into.
 *
 * Each slot maps to a [LayoutType] constant used as the storage key inside
 * [zenvolor.layout.LayoutRepository.saveCustomLayout].
 */
enum class CustomLayoutSlotName(val displayLabel: String, val layoutType: LayoutType) {
    /**
     * Enum names form the preferences keys, and layoutType keys the repository. Changing either
     * detaches layouts already saved.
     */
    CUSTOM_1("Custom 1", LayoutType.CUSTOM_1),
    CUSTOM_2("Custom 2", LayoutType.CUSTOM_2),
    CUSTOM_3("Custom 3", LayoutType.CUSTOM_3),
}
