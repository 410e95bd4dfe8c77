/*
 * A String wrapped as its own type; @JvmInline usually avoids allocating a wrapper object.
 */
package zenvolor.bt

@JvmInline
value class AdapterFamilyFingerprint(val value: String)
