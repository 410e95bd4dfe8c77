package zenvolor.ui.modules

/** User-facing guidance and a technical explanation for a diagnostic-layer outcome. */
internal data class CompatibilityGuidanceUi(val message: String, val technicalDetail: String)
