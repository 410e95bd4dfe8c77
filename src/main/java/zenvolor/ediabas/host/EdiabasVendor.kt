/*
 * Enumerates two vendor constants that carry no fields or behavior.
 */
package zenvolor.ediabas.host

enum class EdiabasVendor { BMW, VAG }
