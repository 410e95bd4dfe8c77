/*
 * Tags each logged raw frame as a sent command or received response.
 */
package com.welrivex.dashobd.logging

enum class FrameDirection { SENT, RECEIVED }
