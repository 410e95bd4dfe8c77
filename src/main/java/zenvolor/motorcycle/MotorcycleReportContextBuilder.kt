package zenvolor.motorcycle

/**
 * Builds MotorcycleReportContext.
 * Returns notApplicable() when setupProfile is null.
 */
object MotorcycleReportContextBuilder {

    /**
     * A null profile gives the placeholder context instead of throwing.
     */
    fun build(setupProfile: MotorcycleSetupProfile?): MotorcycleReportContext =
        if (setupProfile == null) MotorcycleReportContext.notApplicable()
        else MotorcycleReportContext.from(setupProfile)
}
