package com.SoldeLor.nl100.bluetooth;

import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.wifi.WifiSendReceive;

/**
 * Carries the diagnosis engine's frames, which come already framed: writeToECU[0..lengthToECU)
 * goes out as it is, and the reply frame with the same packet ID (byte 6) comes back in buffer.
 */
public class ReadByteDataStream {
    public static byte[] writeToECU = new byte[4096];
    public static int lengthToECU = 0;
    public static byte[] buffer = new byte[4096];
    private static ReadByteDataStream sInstance;

    public static synchronized ReadByteDataStream getReadByteDataStream() {
        if (sInstance == null) {
            sInstance = new ReadByteDataStream();
        }
        return sInstance;
    }

    public boolean WriteToECU() {
        if (lengthToECU < 7) {
            return false;
        }
        if (Config.LINK_TYPE == 1) {
            WifiSendReceive wifi = WifiSendReceive.getInstance();
            return wifi != null && wifi.SendWithoutPack(writeToECU, lengthToECU);
        }
        return CommData.getInstance().writeFrame(writeToECU, lengthToECU, false);
    }

    /** Length of the reply frame in buffer, 0 when none came within WaitCommPacketMaxTime. */
    public int ReadForResult() {
        if (Config.LINK_TYPE == 1) {
            WifiSendReceive wifi = WifiSendReceive.getInstance();
            return wifi == null ? -1 : wifi.Receive(buffer);
        }
        return CommData.getInstance().readFrame(buffer, RunEnvironmentSetting.WaitCommPacketMaxTime);
    }
}
