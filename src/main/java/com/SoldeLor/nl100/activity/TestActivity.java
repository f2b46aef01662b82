/*
 * Sends the AT+NAME command, hex-encoded with a CR LF terminator, through the shared CommData on a
 * background thread. The reply text is shown in a TextView. onCreate creates the handler before
 * starting the thread, and starts it only when isBluetoothPaired allows. handleMessage sets the
 * text on the UI thread.
 */
package com.SoldeLor.nl100.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.bluetooth.CommData;
import com.SoldeLor.nl100.bluetooth.ConnectServer;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.NBlueToothManager;
import com.SoldeLor.nl100.utils.CommUtils;

import java.nio.charset.StandardCharsets;

public class TestActivity extends Activity implements Handler.Callback {

    private TextView tv;
    Handler handler;
    private Thread myThread = new Thread() {
        @Override
        public void run() {

            CommData commData = CommData.getInstance();
            String currentCMD = "AT+NAME";
            String cmdSAP = "0d0a";
            String strCMD = "0x" + CommUtils.toHexString(currentCMD) + cmdSAP;
            byte[] cmd = parseHexStringToBytes(strCMD);
            byte[] reply = new byte[512];
            // Read runs only when Write reports success; a failed write leaves len at 0, which
            // yields an empty string below.
            int len = commData.Write(cmd, cmd.length) ? commData.Read(reply, handler) : 0;
            // The text of the reply frame's payload (the VCI's name) is what the screen shows.
            Message msg = Message.obtain();
            // For a 20-byte reply, bytes 7 through 18 are decoded, leaving out the first 7 bytes
            // and the last one.
            msg.obj = len > 8 ? new String(reply, 7, len - 8, StandardCharsets.US_ASCII).trim() : "";
            handler.sendMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_activity);
        tv = findViewById(R.id.tv);
        handler = new Handler(this);
        if(isBluetoothPaired(TestActivity.this)) {
            myThread.start();
        }
    }

    public byte[] parseHexStringToBytes(String hexCommands) {
        // The first two characters, the 0x prefix, are dropped. Each remaining pair becomes one
        // byte through Long.decode, so "0d" gives 13, and an odd last character is ignored because
        // the length is halved by integer division.
        String hex = hexCommands.substring(2).replaceAll("[^[0-9][a-f]]", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Long.decode("0x" + hex.substring(2 * i, 2 * i + 2)).byteValue();
        }
        return bytes;
    }

    @Override
    public boolean handleMessage(Message msg) {
        tv.setText((String) msg.obj);
        return false;
    }

    private boolean isBluetoothPaired(Context context) {
        // Returns true without a pairing check when the run mode is non-zero or the link type is
        // 1, 2 or 3. Otherwise a device paired under ConnectServer.VCINAME must exist.
        if (SettingActivity.TYPE_RUN_MODE != 0) {
            return true;
        }

        if (Config.LINK_TYPE == 1 || Config.LINK_TYPE == 2 || Config.LINK_TYPE == 3) {
            return true;
        }

        if (new NBlueToothManager(context).getPairedDev(ConnectServer.VCINAME) == null) {
            return false;
        } else {
            return true;
        }
    }
}
