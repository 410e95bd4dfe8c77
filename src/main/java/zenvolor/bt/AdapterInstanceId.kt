/*
 * Wraps a String like AdapterFamilyFingerprint, but the compiler keeps the two types apart.
 */
package zenvolor.bt

@JvmInline
value class AdapterInstanceId(val value: String)
