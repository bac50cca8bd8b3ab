package com.privizo.insanerockets;

/** Where the Bluetooth and USB bridges report a device's reply. */
public interface RequestCallback {
    void onRequest(String vid, String pid, String uid, String reply);
}
