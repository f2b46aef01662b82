package com.SoldeLor.nl100.utils;

/**
 * EventBus event: the phone's network came or went.
 */
public class NetworkChangeEvent {
    private final boolean connected;

    public NetworkChangeEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
