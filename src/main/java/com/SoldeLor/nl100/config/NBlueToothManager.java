/*
 * Opens an RFCOMM serial socket to a bonded device that the caller looks up by name, then keeps
 * reading it on the same worker thread. The socket and its output stream are shared between that
 * thread and write() under the manager's own lock. Each received chunk goes to CommData. reSet()
 * interrupts the thread before closing the socket, so a requested close ends the reader without
 * telling the handler.
 */
package com.SoldeLor.nl100.config;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.SoldeLor.nl100.bluetooth.CommData;
import com.SoldeLor.nl100.bluetooth.ConnectServer;
import com.SoldeLor.nl100.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Classic Bluetooth link (link type 0): a serial-port socket to a bonded device. Tells the
 * handler ConnectServer.BTCONNECTED when the socket is open, BTREDISCOVER when an open link
 * breaks, and PAIRSUCCEED (retry in 1 s) when opening fails. Received bytes go to CommData.
 */
@SuppressLint("MissingPermission")
public class NBlueToothManager {
    private static final String TAG = "NBlueToothManager";
    /** The Serial Port Profile of the Bluetooth specification. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Null when the system has no Bluetooth service; getPairedDev() then finds nothing.
     */
    private final BluetoothAdapter mAdapter;
    private Handler mHandler;
    /**
     * Set by the reader thread only after connect() succeeds, and cleared by reSet().
     */
    private BluetoothSocket mSocket;
    private OutputStream mOut;
    private Thread mThread;

    public NBlueToothManager(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** The bonded device with this name (any case), or null. */
    public BluetoothDevice getPairedDev(String name) {
        if (mAdapter == null || name == null || name.isEmpty()) {
            return null;
        }
        Set<BluetoothDevice> bonded = mAdapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                if (name.equalsIgnoreCase(device.getName())) {
                    return device;
                }
            }
        }
        return null;
    }

    /** Opens the socket on a worker thread, then reads from it until it breaks. */
    public synchronized void Connect(final BluetoothDevice device) {
        // Ends any earlier reader and socket, so each manager holds at most one link.
        reSet();
        // Makes CommData send link type 0 frames through this manager's write().
        CommData.getInstance().setBlueToothManager(this);
        mThread = new Thread() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                InputStream in;
                try {
                    // An ongoing discovery scan slows down RFCOMM connection setup, so it is
                    // stopped first.
                    mAdapter.cancelDiscovery();
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Blocks until the link is up or fails, which is why all of this runs on the
                    // worker thread.
                    socket.connect();
                    in = socket.getInputStream();
                    // Published under the same lock as write() and reSet(), so write() sees either
                    // null or a connected stream.
                    synchronized (NBlueToothManager.this) {
                        mSocket = socket;
                        mOut = socket.getOutputStream();
                    }
                } catch (IOException e) {
                    LogUtil.dt(TAG, "connect failed: " + e.getMessage());
                    close(socket);
                    if (mHandler != null) {
                        // After a failed connect the handler gets PAIRSUCCEED 1000 ms later.
                        mHandler.sendEmptyMessageDelayed(ConnectServer.PAIRSUCCEED, 1000);
                    }
                    return;
                }
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(ConnectServer.BTCONNECTED);
                }
                byte[] buf = new byte[1024];
                try {
                    int n;
                    // The loop stops at end of stream (read returns -1), on an IOException, or
                    // when reSet() interrupts the thread.
                    while (!isInterrupted() && (n = in.read(buf)) > 0) {
                        // buf is reused by the next read, so each chunk is copied to an array of
                        // exactly n bytes.
                        byte[] data = new byte[n];
                        System.arraycopy(buf, 0, data, 0, n);
                        CommData.getInstance().receive(data);
                    }
                } catch (IOException e) {
                    LogUtil.dt(TAG, "link lost: " + e.getMessage());
                }
                // The interrupt flag tells a requested close from a broken link; only the latter
                // sends BTREDISCOVER.
                if (!isInterrupted() && mHandler != null) {
                    mHandler.sendEmptyMessage(ConnectServer.BTREDISCOVER);
                }
            }
        };
        mThread.start();
    }

    /**
     * Synchronized with reSet(), so a write cannot interleave with closing the stream; returns
     * false when no link is open or the write fails.
     */
    public synchronized boolean write(byte[] data, int len) {
        if (mOut == null) {
            return false;
        }
        try {
            mOut.write(data, 0, len);
            mOut.flush();
            return true;
        } catch (IOException e) {
            LogUtil.dt(TAG, "write failed: " + e.getMessage());
            return false;
        }
    }

    /** Closes the socket; the reader thread ends without reporting. */
    public synchronized void reSet() {
        // The interrupt has to come before the close: closing makes the reader's read() throw, and
        // by then isInterrupted() must already be true.
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        close(mSocket);
        mSocket = null;
        mOut = null;
    }

    public void stopConnect() {
        reSet();
    }

    private static void close(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
