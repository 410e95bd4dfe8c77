/*
 * Lists the four calibration states; CalibrationProgress starts at NotStarted by default.
 */
package zenvolor.bt

enum class CalibrationState { NotStarted, InProgress, Complete, Incomplete }
