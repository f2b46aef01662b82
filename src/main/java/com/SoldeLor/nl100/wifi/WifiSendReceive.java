/*
 * Keeps a single TCP connection to the VCI and exchanges framed packets over it. Outgoing frames
 * are AA 55, a big-endian length, its bitwise complement, a packet ID, the payload and a one-byte
 * sum. The Receive methods scan the stream for the same layout and check it field by field. Send
 * and Receive share sendPacketID and runMCUFrame, so a reply is only accepted after the Send that
 * set them. Connection state is published through RunEnvironmentSetting.bluetoothConnection and
 * application broadcasts, and the shared instance exists only between createInstance and
 * closeWifi.
 */
package com.SoldeLor.nl100.wifi;

import android.content.Intent;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class WifiSendReceive {
    private static String TAG = WifiSendReceive.class.getSimpleName();
    private Socket mSocket = null;
    /**
     * Counter for framed sends; each Send uses the current value and then increments it, wrapping
     * from 127 to -128 by byte overflow.
     */
    byte packID = 0;
    /**
     * ID of the last frame sent; Receive drops replies whose byte 6 differs, unless runMCUFrame is
     * set.
     */
    byte sendPacketID = 0;
    /**
     * Set by Send only for the 3-byte payload 00 FE 08 and cleared by every other Send; it turns
     * off the reply ID check.
     */
    boolean runMCUFrame = false;
    /**
     * Read timeout in milliseconds for newly opened sockets; each Receive method replaces it with
     * its own value.
     */
    private int timeout = 30000;
    /**
     * While false, the next Send or SendWithoutPack reconnects first and then sets it back to
     * true.
     */
    boolean bCreateNewSocket = true;
    private OutputStream os = null;
    private InputStream is = null;
    private static WifiSendReceive wifiSendReceive;
    /**
     * True only while connectSocket is opening the socket; closeWifi waits on it and a second
     * connectSocket call returns at once.
     */
    private boolean socketConnecting;
    /**
     * Returns null before createInstance and again after closeWifi.
     */
    public static WifiSendReceive getInstance() {
        return wifiSendReceive;
    }

    /** VCI address: system properties nl100.vci.host / nl100.vci.port, by default the VCI's own. */
    static String vciHost() {
        return System.getProperty("nl100.vci.host", "10.10.100.254");
    }

    /**
     * Integer.getInteger parses the property as a decimal int and falls back to 8899 when it is
     * absent or not a number.
     */
    static int vciPort() {
        return Integer.getInteger("nl100.vci.port", 8899);
    }

    /**
     * Only the first call builds and connects the instance, in the calling thread. A failed
     * connect still keeps the instance; its socket is then null, so the next send reconnects.
     */
    public static void  createInstance() {
        if (wifiSendReceive == null) {
            wifiSendReceive = new WifiSendReceive();
            wifiSendReceive.connectSocket();
        }

    }

    /**
     * sendUrgentData writes one TCP urgent byte (the low 8 bits of 0xFF). Any exception, including
     * a null socket, is reported as false.
     */
    public boolean isSocketAvailable(){
        try {
            mSocket.sendUrgentData(0xFF);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Polls every 20 ms for up to 2 s while a connect is in progress. If the connect is still
     * running after that, it returns without closing anything.
     */
    public void closeWifi() {

        long connTime = System.currentTimeMillis();
        while (socketConnecting) {
            if (System.currentTimeMillis() - connTime > 2000) {
                LogUtil.dt(TAG, "####关闭socket超时####");
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            os = null;
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            is = null;
        }

        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }

        // Clearing the static reference makes getInstance return null and lets createInstance
        // build a fresh instance.
        if (wifiSendReceive != null) {
            wifiSendReceive = null;
        }
        LogUtil.dt(TAG, "#####closeSocket外部#####");
    }

    /**
     * Same teardown as closeWifi, but it neither waits for a connect nor drops the shared
     * instance; used before reconnecting and after a failed connect.
     */
    private void closeSocket() {
        LogUtil.dt(TAG, "#####closeSocket内部#####");

        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            os = null;
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            is = null;
        }

        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
    }

    /**
     * 创建socket实例
     */
    private boolean connectSocket() {
        // Reentry guard: a concurrent caller gets false instead of waiting for the connect in
        // progress.
        if (socketConnecting) {
            return false;
        }
        socketConnecting = true;
        boolean isConnected = true;
        try {
            // The constructor blocks until connected; setSoTimeout affects reads only, not this
            // connect.
            mSocket = new Socket(vciHost(), vciPort());
            mSocket.setSoTimeout(timeout);
            os = mSocket.getOutputStream();
            is = mSocket.getInputStream();
        } catch (SocketTimeoutException ste) {
            isConnected = false;
            LogUtil.dt(TAG, "Socket Failed: " + "连接超时" + ste.getMessage());
        } catch (IOException ioe) {
            isConnected = false;
            LogUtil.dt(TAG, "Socket IOException: " + ioe.getMessage());
        }

        // On success the flag and a broadcast through the application context announce the link.
        if (isConnected) {
            RunEnvironmentSetting.bluetoothConnection = true;
            Intent intent = new Intent();
            intent.setAction("com.SoldeLor.nl100.action.bluetoothConnected");
            FlApplication.sInstance.sendBroadcast(intent);
            LogUtil.dt(TAG, "Connecting Successed");
        } else {
            // Releases any partly opened streams so mSocket is null and the next send attempts a
            // new connection.
            closeSocket();
            Intent intent = new Intent();
            RunEnvironmentSetting.bluetoothConnection = false;
            intent.setAction("com.SoldeLor.nl100.action.socketIOException");
            FlApplication.sInstance.sendBroadcast(intent);
        }
        socketConnecting = false;
        return isConnected;
    }

    /**
     * 创建新的连接
     */
    private boolean CreateNewSocket() {
        // Closes the current connection before opening a new one. Unlike connectSocket it sends no
        // broadcast, ignores socketConnecting and never sets bluetoothConnection to true.
        boolean isConnected = true;
        try {
            // Cleared first, so any IOException below leaves the result false.
            isConnected = false;
            closeSocket();
            mSocket = new Socket(vciHost(), vciPort());
            mSocket.setSoTimeout(timeout);
            os = mSocket.getOutputStream();
            is = mSocket.getInputStream();
            isConnected = true;
            LogUtil.it(TAG, " CreateNewScocket success");
        } catch (IOException ioe) {
            LogUtil.dt(TAG, " CreateNewScocket::IOException1: " + ioe.getMessage());
        }

        return isConnected;
    }

    /**
     * 发送数据不加协议
     */
    public boolean SendWithoutPack(byte[] buffer, int length) {
        // Writes the first length bytes of buffer unchanged. The caller's buffer must already
        // carry a packet ID at index 6, because that byte becomes sendPacketID for the reply
        // check.
        LogUtil.it(TAG, " try send data...");
        // Reconnects when there is no socket or when bCreateNewSocket has been cleared; the flag
        // is then set again.
        if (mSocket == null || !bCreateNewSocket) {
            // The result is ignored; the null check on os below catches a failed reconnect.
            CreateNewSocket();
            bCreateNewSocket = true;
        }
        try {
            if (os == null) {
                return false;
            }
            sendPacketID = buffer[6];
            LogUtil.it(TAG, " send data...");
            os.write(buffer, 0, length);
            os.flush();
        } catch (java.net.SocketTimeoutException e) {
            return false;
        } catch (IOException ioe) {
            // After a failed write, a successful reconnect still returns true, and the data is not
            // written again.
            if (CreateNewSocket() == false) {
                RunEnvironmentSetting.bluetoothConnection = false;
                return false;
            }
        }
        return true;
    }

    /**
     * 发送数据（加上包头和校验和）
     */
    public boolean Send(byte[] buffer, int length) {
        // Wraps the payload in a frame and writes it in one call. Example: payload 00 FE 08 with
        // packID 5 gives AA 55 00 03 FF FC 05 00 FE 08 08. That is 11 bytes (length + 8), and the
        // sum 1032 mod 256 is 0x08.
        LogUtil.it(TAG, " try send data...");
        // A failed reconnect leaves no socket, so this tries again before giving up.
        if (mSocket == null || !bCreateNewSocket) {
            CreateNewSocket();
            bCreateNewSocket = true;
        }
        if (os == null) {
            return false;
        }

        // Reset on every send, so only the reply to an MCU frame skips the ID check.
        runMCUFrame = false;

        int iPosition = 0;
        byte bySum = 0;
        // A fixed 512-byte frame buffer limits the payload to 504 bytes; a longer one overflows
        // the array.
        byte bSend[] = new byte[512];

        bSend[iPosition++] = (byte) 0xAA;
        bSend[iPosition++] = (byte) 0x55;

        // Only the low 16 bits of length are sent, high byte first.
        bSend[iPosition++] = (byte) (length >> 8);
        bSend[iPosition++] = (byte) length;

        // The bitwise complement of the length lets the receiver reject a damaged length field;
        // for length 3 this gives FF FC.
        bSend[iPosition++] = (byte) ((~length) >> 8);
        bSend[iPosition++] = (byte) (~length);

        // Post-increment: the frame carries the old value, which is also remembered in
        // sendPacketID for Receive.
        bSend[iPosition++] = packID++;
        sendPacketID = bSend[iPosition - 1];

        if (length == 3) {
            if (buffer[0] == 0x00 && buffer[1] == (byte) 0xFE && buffer[2] == (byte) 0x08) {
                LogUtil.it(TAG, " runMCUFrame");
                runMCUFrame = true;
            }
        }

        for (int i = 0; i < length; i++) {
            bSend[iPosition++] = buffer[i];
        }

        // The sum covers the header and payload, length + 7 bytes, in byte arithmetic, so it wraps
        // modulo 256.
        for (int i = 0; i < length + 7; i++) {
            bySum += bSend[i];
        }

        bSend[length + 7] = bySum;

        try {
            LogUtil.it(TAG, " send data...");
            os.write(bSend, 0, length + 8);
            os.flush();
        } catch (IOException ioe) {
            LogUtil.dt(TAG, "send failed");
            if (CreateNewSocket() == false) {
                RunEnvironmentSetting.bluetoothConnection = false;
                return false;
            }
        }
        return true;
    }

    /**
     * 接收数据，超时时间为 WaitCommPacketMaxTime
     */
    public int Receive(byte[] buffer) {
        // Returns the full frame length (payload + 8) with the frame in buffer, or 0 if the
        // deadline passes. It returns -1 when there is no stream or on an I/O error, in which case
        // it also reconnects.
        if (is == null) {
            return -1;
        }
        LogUtil.it(TAG, " try Receive data...");
        int iPosition = 0;
        int iReceiveLength = 0;
        byte bySum = 0;
        byte[] temp = new byte[1];
        // Sliding window over the last two bytes read; it starts as zeros, so at least two bytes
        // are needed to match AA 55.
        byte[] last2 = new byte[2];
        boolean bFindStartFlag = false;

        try {
            if (mSocket != null) {
                LogUtil.it(TAG, " start Receive data...");
                // The socket read timeout equals the whole deadline, so a single blocked read ends
                // the call by SocketTimeoutException.
                mSocket.setSoTimeout(RunEnvironmentSetting.WaitCommPacketMaxTime);
                long dwTime = System.currentTimeMillis();
                while (true) {
                    // The deadline is checked between reads; a read that waits as long ends in
                    // SocketTimeoutException, which returns 0.
                    if (System.currentTimeMillis() - dwTime > RunEnvironmentSetting.WaitCommPacketMaxTime) {
                        LogUtil.dt(TAG, " Receive timeout!");
                        break;
                    }
                    if (is.read(temp, 0, 1) > 0) {
                        last2[0] = last2[1];
                        last2[1] = temp[0];
                        if (bFindStartFlag == false) {
                            // After a rejected header, last2 still holds old bytes, so scanning
                            // for AA 55 continues from the next bytes.
                            if (last2[0] == (byte) 0xAA && last2[1] == (byte) 0x55) {
                                buffer[0] = (byte) 0xAA;
                                buffer[1] = (byte) 0x55;
                                bFindStartFlag = true;
                                iPosition = 2;
                            }
                        } else {
                            buffer[iPosition++] = temp[0];
                            // At 7 bytes the whole header is in: magic, length, complement and
                            // packet ID. Example: length bytes 00 04 give iReceiveLength 4 and a
                            // 12-byte frame.
                            if (7 == iPosition) {
                                iReceiveLength = ((buffer[2] & 0xff) << 8) + (buffer[3] & 0xff);
                                LogUtil.it(TAG, " 内容长度: iReceiveLength=" + iReceiveLength + String.format(", %02X%02X", buffer[2], buffer[3]));
                                // Rejects an empty payload and any frame that would not fit in the
                                // caller's buffer.
                                if (iReceiveLength < 1 || iReceiveLength + 8 > buffer.length) {
                                    iPosition = 0;
                                    bFindStartFlag = false;
                                    LogUtil.dt(TAG, " 检查内容长度错误: iReceiveLength=" + iReceiveLength);
                                    continue;
                                }

                                // Each length byte must equal the complement of its pair; for 00
                                // 04 the next two bytes must be FF FB.
                                if (buffer[2] != (byte) (~buffer[4]) || buffer[3] != (byte) (~buffer[5])) {
                                    iPosition = 0;
                                    bFindStartFlag = false;
                                    LogUtil.dt(TAG, " 检查长度标志");
                                    continue;
                                }

                                // Replies to an MCU frame may carry any ID; every other reply must
                                // echo the last sent ID.
                                if (runMCUFrame == false) {
                                    if (buffer[6] != sendPacketID) {
                                        iPosition = 0;
                                        bFindStartFlag = false;

                                        LogUtil.dt(TAG, " sendPacketID错误:" + String.format("%02x", buffer[6]));
                                        continue;
                                    }
                                }
                            }

                            // For a 4-byte payload this fires at 12 bytes; the first 11 are summed
                            // and compared with the 12th.
                            if (iPosition == (iReceiveLength + 8)) {
                                bySum = 0;
                                for (int i = 0; i < iPosition - 1; i++) {
                                    bySum += buffer[i];
                                }
                                if (bySum != buffer[iPosition - 1]) {
                                    LogUtil.dt(TAG, " bySum=" + bySum + ",bConnect[iPosition - 1]" + buffer[iPosition - 1]);
                                    LogUtil.dt(TAG, " 校验和错误，iPosition=" + iPosition + "iReceiveLength+8=" + iReceiveLength);
                                    // A corrupted frame is dropped like a bad header.
                                    iPosition = 0;
                                    bFindStartFlag = false;
                                    continue;
                                }

                                // A wait frame (4-byte payload starting FF FF) restarts the deadline.
                                if ((iReceiveLength == 4) && (buffer[7] == (byte) 0xff) && (buffer[8] == (byte) 0xff)) {
                                    bFindStartFlag = false;
                                    iPosition = 0;
                                    dwTime = System.currentTimeMillis();
                                    LogUtil.dt(TAG, " 等待帧");
                                    continue;
                                }

                                // Puts the expected ID into the reply so callers see it as
                                // matching the last send.
                                if (runMCUFrame) {
                                    buffer[6] = sendPacketID;
                                }
                                return iPosition;
                            }
                        }
                    }
                }
            } else {
                return -1;
            }
        } catch (java.net.SocketTimeoutException e) {
            LogUtil.dt(TAG, "SocketTimeoutException2: " + e.getMessage());
        } catch (IOException ioe) {
            LogUtil.dt(TAG, "IOException1: " + ioe.getMessage());
            if (CreateNewSocket() == false) {
                RunEnvironmentSetting.bluetoothConnection = false;
                return -1;
            }
            return -1;
        }

        return 0;
    }

    /**
     * 接收数据
     *
     * @param receiveTime 接收超时时间
     */
    public int Receive(byte[] buffer, int receiveTime) {
        // Same frame scan and results as Receive(byte[]), but receiveTime in milliseconds sets
        // both the socket read timeout and the loop deadline; 0 turns off the socket timeout.
        if (is == null) {
            return -1;
        }
        LogUtil.it(TAG, " try Receive data...");
        int iPosition = 0;
        int iReceiveLength = 0;
        byte bySum = 0;
        byte[] temp = new byte[1];
        byte[] last2 = new byte[2];
        boolean bFindStartFlag = false;

        try {
            if (mSocket != null) {
                LogUtil.it(TAG, " start Receive data...");
                mSocket.setSoTimeout(receiveTime);
                long dwTime = System.currentTimeMillis();
                while (true) {
                    // Checked only between reads, so the deadline is not enforced inside a read
                    // that is still blocking.
                    if (System.currentTimeMillis() - dwTime > receiveTime) {
                        LogUtil.dt(TAG, " Receive timeout!");
                        break;
                    }
                    if (is.read(temp, 0, 1) > 0) {
                        last2[0] = last2[1];
                        last2[1] = temp[0];
                        if (bFindStartFlag == false) {
                            if (last2[0] == (byte) 0xAA && last2[1] == (byte) 0x55) {
                                buffer[0] = (byte) 0xAA;
                                buffer[1] = (byte) 0x55;
                                bFindStartFlag = true;
                                iPosition = 2;
                            }
                        } else {
                            buffer[iPosition++] = temp[0];
                            if (7 == iPosition) {
                                iReceiveLength = ((buffer[2] & 0xff) << 8) + (buffer[3] & 0xff);
                                LogUtil.it(TAG, " 内容长度: iReceiveLength=" + iReceiveLength + String.format(", %02X%02X", buffer[2], buffer[3]));
                                if (iReceiveLength < 1 || iReceiveLength + 8 > buffer.length) {
                                    iPosition = 0;
                                    bFindStartFlag = false;
                                    LogUtil.dt(TAG, " 检查内容长度错误: iReceiveLength=" + iReceiveLength);
                                    continue;
                                }

                                if (buffer[2] != (byte) (~buffer[4]) || buffer[3] != (byte) (~buffer[5])) {
                                    iPosition = 0;
                                    bFindStartFlag = false;
                                    LogUtil.dt(TAG, " 检查长度标志");
                                    continue;
                                }

                                // Uses the runMCUFrame value left by the most recent Send, as in
                                // the other Receive.
                                if (runMCUFrame == false) {
                                    if (buffer[6] != sendPacketID) {
                                        iPosition = 0;
                                        bFindStartFlag = false;

                                        LogUtil.dt(TAG, " sendPacketID错误:" + String.format("%02x", buffer[6]));
                                        continue;
                                    }
                                }
                            }

                            if (iPosition == (iReceiveLength + 8)) {
                                bySum = 0;
                                for (int i = 0; i < iPosition - 1; i++) {
                                    bySum += buffer[i];
                                }
                                if (bySum != buffer[iPosition - 1]) {
                                    LogUtil.dt(TAG, " bySum=" + bySum + ",bConnect[iPosition - 1]" + buffer[iPosition - 1]);
                                    LogUtil.dt(TAG, " 校验和错误，iPosition=" + iPosition + "iReceiveLength+8=" + iReceiveLength);
                                    // A corrupted frame is dropped like a bad header.
                                    iPosition = 0;
                                    bFindStartFlag = false;
                                    continue;
                                }

                                // A wait frame (4-byte payload starting FF FF) restarts the deadline.
                                if ((iReceiveLength == 4) && (buffer[7] == (byte) 0xff) && (buffer[8] == (byte) 0xff)) {
                                    bFindStartFlag = false;
                                    iPosition = 0;
                                    dwTime = System.currentTimeMillis();
                                    LogUtil.dt(TAG, " 等待帧");
                                    continue;
                                }

                                // Same ID substitution for MCU-frame replies as in the other
                                // Receive.
                                if (runMCUFrame) {
                                    buffer[6] = sendPacketID;
                                }
                                return iPosition;
                            }
                        }
                    }
                }
            } else {
                return -1;
            }
        } catch (java.net.SocketTimeoutException e) {
            // read timed out: report nothing received
        } catch (IOException ioe) {
            LogUtil.dt(TAG, "IOException1: " + ioe.getMessage());
            // As in the other Receive, any I/O error ends with -1.
            if (CreateNewSocket() == false) {
                RunEnvironmentSetting.bluetoothConnection = false;
                return -1;
            }
            return -1;
        }

        return 0;
    }

    /**
     * 接收数据，无任何校验，收到多少返回多少
     */
    public int ReceiveWithoutCheck(byte[] temp) {
        // Makes one read with no framing or checks. It returns the byte count (at most
        // temp.length), 0 on timeout, -1 at end of stream, or -1 on an I/O error after a reconnect
        // attempt.
        if (is == null) {
            return -1;
        }
        int length = 0;
        LogUtil.it(TAG, " try Receive data...");
        try {
            // Each Receive method sets its own read timeout.
            mSocket.setSoTimeout(RunEnvironmentSetting.WaitCommPacketMaxTime);
            LogUtil.it(TAG, " start Receive data...");
            // A single read returns whatever is available, which can be part of a frame or more
            // than one frame.
            length = is.read(temp);
        } catch (java.net.SocketTimeoutException e) {
            return length;
        } catch (IOException ioe) {
            LogUtil.dt(TAG, "IOException2: " + ioe.getMessage());
            if (CreateNewSocket() == false) {
                RunEnvironmentSetting.bluetoothConnection = false;
                return -1;
            }
            return -1;
        }
        return length;
    }
}
