/*
 * Stand-in for the VCI dongle, which these machines lack. It listens on loopback TCP, as the
 * dongle's Wi-Fi module does on its own network, and speaks the frame format of the app's
 * WifiSendReceive: AA 55, length, its complement, packet ID, payload, byte sum. Its MCU keeps a
 * flash image (written by the app's firmware download) whose program version is the LE uint32
 * at offset 1024, and answers:
 *   00 02 FF            version list: page 0 and the program version, hardware version at [19]
 *   00 FE 08            run the program: 00 when the flash holds one, 01 when not
 *   00 01               VCI info: firmware (2 bytes) at [3..4], serial (10 ASCII) at [5..14]
 *   00 08 08 off len d  firmware block into the flash, answered 00 08 00
 *   00 FE 00            boot mode: no answer
 *   AT+NAME             its name: the serial it was given
 *   anything else       an engine frame with no vehicle behind it: the payload comes back
 * Replies carry the packet ID of the request; waitFrames wait frames (payload FF FF 00 00, as a
 * busy VCI sends) may go before each. A run of '+' switches the Wi-Fi module between
 * transparent and AT mode and is answered "AT+OK" or "TC+OK" (the new mode); in AT mode the
 * text AT+SYSGPIOWRITE=13,n (the MCU's reset line) is answered "+ok".
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubvci.StubVci
 *        -Dexec.args=8899, then run the app with -Dnl100.vci.host=127.0.0.1 -Dnl100.vci.port=8899
 */
package stubvci;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StubVci implements Runnable {
    private final ServerSocket server;
    private final String serial;
    private final byte[] firmware;
    private final byte hardwareVersion;
    private byte[] flash;
    private boolean atMode;
    /** Wait frames sent before each reply. */
    public volatile int waitFrames;
    /** Every request payload, in order. */
    public final List<byte[]> requests = Collections.synchronizedList(new ArrayList<byte[]>());

    /**
     * port 0 picks a free one. flash is the MCU's image to start with (null: empty).
     */
    public StubVci(int port, String serial, byte[] firmware, int hardwareVersion, byte[] flash) throws IOException {
        server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        this.serial = serial;
        this.firmware = firmware;
        this.hardwareVersion = (byte) hardwareVersion;
        this.flash = flash == null ? new byte[0] : flash.clone();
        Thread t = new Thread(this, "StubVci");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** Program version held by the flash, 0 when it holds none. */
    public synchronized long programVersion() {
        if (flash.length < 1028) {
            return 0;
        }
        long v = 0;
        for (int i = 0; i < 4; i++) {
            v |= (long) (flash[1024 + i] & 0xff) << (8 * i);
        }
        return v;
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "StubVci-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(60);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (true) {
                int n;
                try {
                    n = in.read(buf);
                } catch (SocketTimeoutException e) {
                    n = 0;
                }
                if (n < 0) {
                    return;
                }
                if (n > 0) {
                    pending.write(buf, 0, n);
                    if (!quiet(pending.toByteArray())) {
                        continue;
                    }
                }
                byte[] data = pending.toByteArray();
                if (data.length == 0) {
                    continue;
                }
                pending.reset();
                byte[] rest = handle(data, out);
                pending.write(rest, 0, rest.length);
            }
        } catch (IOException e) {
            // link closed
        }
    }

    /** True when data ends with whole frames (or is text), so it can be handled now. */
    private static boolean quiet(byte[] data) {
        if (data.length > 0 && data[0] == (byte) 0xAA) {
            int i = 0;
            while (i + 7 <= data.length && data[i] == (byte) 0xAA && data[i + 1] == 0x55) {
                int len = ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
                i += len + 8;
            }
            return i == data.length;
        }
        return false;
    }

    /** Handles the frames and texts in data; returns an unfinished frame's bytes. */
    private synchronized byte[] handle(byte[] data, OutputStream out) throws IOException {
        int i = 0;
        while (i < data.length) {
            if (data[i] == '+') {
                while (i < data.length && data[i] == '+') i++;
                atMode = !atMode;
                out.write((atMode ? "AT+OK" : "TC+OK").getBytes(StandardCharsets.US_ASCII));
            } else if (atMode) {
                String text = new String(data, i, data.length - i, StandardCharsets.US_ASCII).trim();
                i = data.length;
                if (text.startsWith("AT+SYSGPIOWRITE=13,")) {
                    out.write("+ok".getBytes(StandardCharsets.US_ASCII));
                }
            } else if (data[i] == (byte) 0xAA && i + 7 <= data.length && data[i + 1] == 0x55) {
                int len = ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
                if (i + len + 8 > data.length) {
                    return Arrays.copyOfRange(data, i, data.length);
                }
                byte id = data[i + 6];
                byte[] payload = Arrays.copyOfRange(data, i + 7, i + 7 + len);
                requests.add(payload);
                byte[] reply = answer(payload);
                if (reply != null) {
                    for (int w = 0; w < waitFrames; w++) {
                        out.write(frame(id, new byte[]{(byte) 0xFF, (byte) 0xFF, 0, 0}));
                    }
                    out.write(frame(id, reply));
                }
                i += len + 8;
            } else {
                i++;
            }
        }
        out.flush();
        return new byte[0];
    }

    private byte[] answer(byte[] p) {
        if (p.length == 3 && p[0] == 0 && p[1] == (byte) 0xFE && p[2] == 0) {
            return null;
        }
        if (p.length == 3 && p[0] == 0 && p[1] == 0x02 && p[2] == (byte) 0xFF) {
            byte[] r = new byte[20];
            long v = programVersion();
            for (int k = 0; k < 4; k++) {
                r[1 + k] = (byte) (v >> (8 * k));
            }
            r[5] = 1; // page 1: empty
            r[19] = hardwareVersion;
            return r;
        }
        if (p.length == 3 && p[0] == 0 && p[1] == (byte) 0xFE && p[2] == 0x08) {
            return new byte[]{(byte) (programVersion() != 0 ? 0 : 1)};
        }
        if (p.length == 2 && p[0] == 0 && p[1] == 0x01) {
            byte[] r = new byte[15];
            r[3] = firmware[0];
            r[4] = firmware[1];
            byte[] s = serial.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(s, 0, r, 5, Math.min(10, s.length));
            return r;
        }
        if (new String(p, StandardCharsets.US_ASCII).startsWith("AT+NAME")) {
            return serial.getBytes(StandardCharsets.US_ASCII);
        }
        if (p.length >= 9 && p[0] == 0 && p[1] == 0x08 && p[2] == 0x08) {
            int off = ((p[3] & 0xff) << 24) | ((p[4] & 0xff) << 16) | ((p[5] & 0xff) << 8) | (p[6] & 0xff);
            int n = p.length - 9;
            if (off == 0) {
                flash = new byte[0];
            }
            if (flash.length < off + n) {
                flash = Arrays.copyOf(flash, off + n);
            }
            System.arraycopy(p, 9, flash, off, n);
            return new byte[]{0, 0x08, 0};
        }
        return p.clone();
    }

    public static byte[] frame(byte id, byte[] payload) {
        int n = payload.length;
        byte[] f = new byte[n + 8];
        f[0] = (byte) 0xAA;
        f[1] = 0x55;
        f[2] = (byte) (n >> 8);
        f[3] = (byte) n;
        f[4] = (byte) ~f[2];
        f[5] = (byte) ~f[3];
        f[6] = id;
        System.arraycopy(payload, 0, f, 7, n);
        byte sum = 0;
        for (int k = 0; k < n + 7; k++) {
            sum += f[k];
        }
        f[n + 7] = sum;
        return f;
    }

    /** Runs a VCI with serial "NW00000001", firmware 1.02, an empty flash, on the given port. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8899;
        StubVci vci = new StubVci(port, args.length > 1 ? args[1] : "NW00000001", new byte[]{0x01, 0x02}, 1, null);
        System.out.println("VCI stand-in on 127.0.0.1:" + vci.getPort());
        Thread.currentThread().join();
    }
}
