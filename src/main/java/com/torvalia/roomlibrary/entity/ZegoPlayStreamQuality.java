package com.torvalia.roomlibrary.entity;

/**
 * Quality report of a stream being played.
 */
public class ZegoPlayStreamQuality {

    /** Overall quality grade (0 best). */
    public int quality;

    /** Video frame rate received from the network, frames per second. */
    public double vnetFps;

    /** Video bit rate, kbit/s. */
    public double vkbps;

    public ZegoPlayStreamQuality() {
    }
}
