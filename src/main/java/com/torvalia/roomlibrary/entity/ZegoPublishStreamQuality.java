package com.torvalia.roomlibrary.entity;

/**
 * Quality report of a stream being published.
 */
public class ZegoPublishStreamQuality {

    /** Overall quality grade (0 best). */
    public int quality;

    /** Video frame rate sent to the network, frames per second. */
    public double vnetFps;

    /** Video bit rate, kbit/s. */
    public double vkbps;

    public ZegoPublishStreamQuality() {
    }
}
