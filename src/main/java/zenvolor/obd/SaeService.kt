/*
 * Lists service request IDs, each with a response ID equal to the request plus 0x40, and a
 * readOnly subset.
 */
package zenvolor.obd

enum class SaeService(
    val requestSid: Int,
    val responseSid: Int,
) {
    MODE_01(0x01, 0x41),
    MODE_02(0x02, 0x42),
    MODE_03(0x03, 0x43),
    MODE_04(0x04, 0x44),
    MODE_05(0x05, 0x45),
    MODE_06(0x06, 0x46),
    MODE_07(0x07, 0x47),
    MODE_08(0x08, 0x48),
    MODE_09(0x09, 0x49),
    MODE_0A(0x0A, 0x4A),
    ;

    companion object {
        /**
         * This subset leaves out MODE_04 and MODE_08.
         */
        val readOnly: List<SaeService> = listOf(MODE_01, MODE_02, MODE_03, MODE_05, MODE_06, MODE_07, MODE_09, MODE_0A)
    }
}
