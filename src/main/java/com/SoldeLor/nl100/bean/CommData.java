package com.SoldeLor.nl100.bean;

/**
 * Mailbox between the controller and the diagnosis engine thread. The controller stores a reply
 * with sendData and notifies under this object's monitor; the engine takes it with waitData.
 * The ready flag keeps a reply that comes before the engine waits.
 */
public class CommData {
    private byte[] data;
    private boolean ready;

    public void sendData(byte[] b) {
        data = b;
        ready = true;
    }

    /** Waits for the next reply, or at most timeoutMs (0 = no limit); null when none came. */
    public synchronized byte[] waitData(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!ready) {
            long left = end - System.currentTimeMillis();
            if (timeoutMs > 0 && left <= 0) {
                return null;
            }
            wait(timeoutMs > 0 ? left : 0);
        }
        ready = false;
        return data;
    }
}
