/*
 * Categories under which a diagnostic trouble code can be listed.
 */
package zenvolor.obd

enum class SaeDtcCategory { STORED, PENDING, PERMANENT }
