/*
 * Holds one connect transcript record; only tx and rawRx may be null.
 */
package zenvolor.bt

data class ConnectTranscriptEntry(
  val timestampMs: Long,
  val epoch: Long,
  val stage: String,
  val tx: String?,
  val rawRx: String?,
  val verdict: String,
)
