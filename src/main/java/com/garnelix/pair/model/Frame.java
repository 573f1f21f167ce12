/*
 * Holds one frame's encoded bytes and an integer timestamp; the constructor sets both, and neither
 * has a setter.
 */
package com.garnelix.pair.model;

public class Frame {

    private byte[] bytes;
    private int timestamp;

    public Frame(byte[] bytes, int timestamp) {
        this.bytes = bytes;
        this.timestamp = timestamp;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getTimestamp() {
        return timestamp;
    }
}
