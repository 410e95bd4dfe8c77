package com.welrivex.dashobd.logging

import kotlinx.datetime.Clock

/**
 * Accumulation of raw frames sent and received during an operation.
 */
class RawFrameLog {

    /**
     * Only the methods below mutate this list. The frames getter returns a copy, so callers do not
     * see frames added later.
     */
    private val _frames = mutableListOf<RawFrame>()

    /** All recorded frames in the order they were recorded. */
    val frames: List<RawFrame> get() = _frames.toList()

    /** Record a sent command. */
    fun recordSent(raw: String) {
        // The timestamp is taken when the frame is recorded, so timestamps follow call order.
        _frames.add(RawFrame(
            timestampMs = Clock.System.now().toEpochMilliseconds(),
            direction   = FrameDirection.SENT,
            raw         = raw
        ))
    }

    /** Record a received response. */
    fun recordReceived(raw: String) {
        _frames.add(RawFrame(
            timestampMs = Clock.System.now().toEpochMilliseconds(),
            direction   = FrameDirection.RECEIVED,
            raw         = raw
        ))
    }

    /** Number of frames recorded. */
    val frameCount: Int get() = _frames.size
}
