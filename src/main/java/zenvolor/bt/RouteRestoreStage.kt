/*
 * Names the stages at which a failed route restore is reported.
 */
package zenvolor.bt

enum class RouteRestoreStage {
    BASELINE,
    PROMPT,
    SANITY,
    OWNERSHIP_EVIDENCE,
    AMBIGUOUS_OUTCOME
}
