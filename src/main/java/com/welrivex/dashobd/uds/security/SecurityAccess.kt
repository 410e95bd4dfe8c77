package com.welrivex.dashobd.uds.security

import com.welrivex.dashobd.uds.UdsCommand
import com.welrivex.dashobd.uds.UdsService

/** Build a Request Seed (0x27 <level>) command. */
fun requestSeedCommand(level: Int): UdsCommand =
    UdsCommand(UdsService.SECURITY_ACCESS, level)

/** Build a Send Key (0x27 <level> <keyBytes>) command. */
fun sendKeyCommand(level: Int, key: ByteArray): UdsCommand =
    UdsCommand(UdsService.SECURITY_ACCESS, level, key)
