/*
 * Pairs the active plan with the identifiers one selectDue call chose as due.
 */
package zenvolor.obd

data class SaePollSelection(val plan: SaePollPlan, val identifiers: List<Int>)
