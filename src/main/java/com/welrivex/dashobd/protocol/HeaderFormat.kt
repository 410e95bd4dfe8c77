/*
 * Adapter header format that ProtocolMapping.header derives from an ELM protocol number.
 */
package com.welrivex.dashobd.protocol

enum class HeaderFormat { CAN_11BIT, CAN_29BIT, LEGACY }
