package com.SoldeLor.nl100.bluetooth;

import android.os.Handler;

import com.SoldeLor.nl100.bluetooth.BLe42.LeProxy;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.NBlueToothManager;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.wifi.WifiSendReceive;

import java.util.UUID;

/**
 * The framed link to the VCI, over the link of Config.LINK_TYPE. Write wraps a payload in a frame
 * (AA 55, length, its complement, packet ID, payload, sum); Read returns a whole reply frame and
 * its length, 0 when none came in time, -1 when there is no link. Wi-Fi goes through
 * WifiSendReceive; the Bluetooth links hand received bytes to receive(), where Read parses them.
 */
public class CommData implements DeviceControlManager.BletoothReadCallback {
    private static final String TAG = "CommData";
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static CommData sInstance;

    private byte packID = 0;
    private byte sendPacketID = 0;
    private boolean runMCUFrame = false;
    private NBlueToothManager blueToothManager;
    private final byte[] rx = new byte[8192];
    private int rxLen = 0;

    private CommData() {
        DeviceControlManager.instance().setBletoothReadCallback(this);
    }

    public static synchronized CommData getInstance() {
        if (sInstance == null) {
            sInstance = new CommData();
        }
        return sInstance;
    }

    /** The classic Bluetooth manager whose socket carries link type 0. */
    public void setBlueToothManager(NBlueToothManager manager) {
        blueToothManager = manager;
    }

    /**
     * Sends data[0..len) in one frame. A payload shorter than len is sent as far as it goes; an
     * empty one sends nothing.
     */
    public boolean Write(byte[] data, int len) {
        int n = Math.min(len, data.length);
        if (n <= 0) {
            LogUtil.dt(TAG, "empty payload, nothing sent");
            return false;
        }
        if (Config.LINK_TYPE == 1) {
            WifiSendReceive wifi = WifiSendReceive.getInstance();
            return wifi != null && wifi.Send(data, n);
        }
        byte[] frame = new byte[n + 8];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0x55;
        frame[2] = (byte) (n >> 8);
        frame[3] = (byte) n;
        frame[4] = (byte) ((~n) >> 8);
        frame[5] = (byte) (~n);
        frame[6] = packID++;
        System.arraycopy(data, 0, frame, 7, n);
        byte sum = 0;
        for (int i = 0; i < n + 7; i++) {
            sum += frame[i];
        }
        frame[n + 7] = sum;
        boolean run = n == 3 && data[0] == 0x00 && data[1] == (byte) 0xFE && data[2] == 0x08;
        return writeFrame(frame, frame.length, run);
    }

    public int Read(byte[] buf, Handler h) {
        return Read(buf, h, RunEnvironmentSetting.WaitCommPacketMaxTime);
    }

    public int Read(byte[] buf, Handler h, int timeout) {
        if (Config.LINK_TYPE == 1) {
            WifiSendReceive wifi = WifiSendReceive.getInstance();
            return wifi == null ? -1 : wifi.Receive(buf, timeout);
        }
        return readFrame(buf, timeout);
    }

    /**
     * Sends a frame that is already built; its byte 6 is the packet ID the reply must carry. run
     * marks the run-program command, whose reply may carry any ID.
     */
    synchronized boolean writeFrame(byte[] frame, int len, boolean run) {
        synchronized (rx) {
            rxLen = 0;
        }
        sendPacketID = frame[6];
        runMCUFrame = run;
        if (Config.LINK_TYPE == 0) {
            return blueToothManager != null && blueToothManager.write(frame, len);
        } else if (Config.LINK_TYPE == 3) {
            DeviceControlManager.instance().writeCharacteristic(frame, len);
            return true;
        } else if (Config.LINK_TYPE == 4) {
            String addr = RunEnvironmentSetting.BLE4_2_ADDR;
            for (int i = 0; i < len; i += RunEnvironmentSetting.MTU) {
                byte[] chunk = new byte[Math.min(RunEnvironmentSetting.MTU, len - i)];
                System.arraycopy(frame, i, chunk, 0, chunk.length);
                if (!LeProxy.getInstance().send(addr, SERVICE, CHARACTERISTIC, chunk)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** Bytes from the Bluetooth links. */
    @Override
    public void receive(byte[] data) {
        if (data == null) {
            return;
        }
        synchronized (rx) {
            int n = Math.min(data.length, rx.length - rxLen);
            System.arraycopy(data, 0, rx, rxLen, n);
            rxLen += n;
            rx.notifyAll();
        }
    }

    /**
     * Waits up to timeout ms for a frame that passes the checks of WifiSendReceive.Receive and
     * copies it to buf. Bytes before it, frames with another packet ID or a wrong sum, and wait
     * frames, are dropped.
     */
    int readFrame(byte[] buf, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        synchronized (rx) {
            while (true) {
                int start = 0;
                while (start + 7 <= rxLen) {
                    if (rx[start] != (byte) 0xAA || rx[start + 1] != (byte) 0x55) {
                        start++;
                        continue;
                    }
                    int len = ((rx[start + 2] & 0xff) << 8) + (rx[start + 3] & 0xff);
                    if (len < 1 || len + 8 > buf.length
                            || rx[start + 2] != (byte) ~rx[start + 4] || rx[start + 3] != (byte) ~rx[start + 5]
                            || (!runMCUFrame && rx[start + 6] != sendPacketID)) {
                        start++;
                        continue;
                    }
                    if (start + len + 8 > rxLen) {
                        break;
                    }
                    byte sum = 0;
                    for (int i = start; i < start + len + 7; i++) {
                        sum += rx[i];
                    }
                    if (sum != rx[start + len + 7]) {
                        start++;
                        continue;
                    }
                    if (len == 4 && rx[start + 7] == (byte) 0xFF && rx[start + 8] == (byte) 0xFF) {
                        // A wait frame: the VCI is still busy, so the deadline starts again.
                        drop(start + len + 8);
                        start = 0;
                        end = System.currentTimeMillis() + timeout;
                        continue;
                    }
                    System.arraycopy(rx, start, buf, 0, len + 8);
                    if (runMCUFrame) {
                        buf[6] = sendPacketID;
                    }
                    drop(start + len + 8);
                    return len + 8;
                }
                drop(start);
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) {
                    return 0;
                }
                try {
                    rx.wait(wait);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
        }
    }

    private void drop(int n) {
        System.arraycopy(rx, n, rx, 0, rxLen - n);
        rxLen -= n;
    }
}
