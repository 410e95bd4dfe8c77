/*
 * Builds a candidate's session key from only its transportId and identifier.
 */
package zenvolor.bt

fun AdapterCandidate.sessionKey(): AdapterSessionKey =
    AdapterSessionKey.of(transportId, identifier)
