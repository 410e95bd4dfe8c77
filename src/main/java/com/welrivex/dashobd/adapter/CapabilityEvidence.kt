package com.welrivex.dashobd.adapter

/** Three-state capability evidence: supported, unsupported or not yet known. */
enum class CapabilityEvidence { SUPPORTED, UNSUPPORTED, UNKNOWN }
