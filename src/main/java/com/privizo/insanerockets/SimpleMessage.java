package com.privizo.insanerockets;

/** A command queued for a Bluetooth device, with its priority (1 goes first). */
public class SimpleMessage {
    short type;
    public byte[] payload;
    public int priority;

    public SimpleMessage(short type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }
}
