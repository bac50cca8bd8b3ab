package com.privizo.insanerockets;

import java.nio.charset.StandardCharsets;

/** One part of a multipart upload: its name (with "; filename=..." for a file part) and its content. */
public class Payload {
    String name;
    byte[] value;
    boolean binary;

    public Payload(String name, String value) {
        this.name = name;
        this.value = value.getBytes(StandardCharsets.UTF_8);
    }

    public Payload(String name, byte[] value) {
        this.name = name;
        this.value = value;
        binary = true;
    }
}
