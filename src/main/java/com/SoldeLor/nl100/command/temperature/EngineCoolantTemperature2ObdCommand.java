/*
 * Turns the reply to OBD request 0167 into one of two coolant temperature readings, chosen by a
 * position index. getFormattedResult strips the response header, reads a support byte and two data
 * bytes, and returns the selected byte minus 40 when its support bit is set, otherwise "NODATA".
 */
package com.SoldeLor.nl100.command.temperature;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.command.common.ObdCommand;
import com.SoldeLor.nl100.command.utils.ObdUtil;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.ResUtil;

public class EngineCoolantTemperature2ObdCommand extends ObdCommand {
    private static String TAG = "EngineCoolantTemperature2ObdCommand";

    private int mPosition;

    /**
     * Position 0 selects sensor 1; any other value selects sensor 2.
     */
    public EngineCoolantTemperature2ObdCommand(int position) {
        super("0167");
        this.mPosition = position;
    }

    /**
     * Leaves mPosition at 0, so this form always reports sensor 1.
     */
    public EngineCoolantTemperature2ObdCommand(String cmd) {
        super(cmd);
    }

    @Override
    public String getFormattedResult() {
        String result = "NODATA";
        String reply = getResult();
        if (checkResult(reply)) {
            // With cmd "0167" the delimiter is "4167"; data "0364A0" then gives support 03,
            // sensor1 0x64 = 100 -> 60 and sensor2 0xA0 = 160 -> 120.
            String[] parts = reply.split("4" + cmd.substring(1));
            String data = parts[1];
            int sensor1 = Integer.parseInt(data.substring(2, 4), 16);
            int sensor2 = Integer.parseInt(data.substring(4, 6), 16);
            // Bit 0 of the support byte (the last character) flags sensor 1 and bit 1 sensor 2.
            String supportStr = ObdUtil.hexString2binaryString(data.substring(0, 2));
            LogUtil.it(TAG, "supportStr:" + supportStr);
            if (mPosition == 0) {
                if (supportStr.charAt(7) == '1') {
                    result = "" + (sensor1 - 40);
                    LogUtil.it(TAG, "charAt[7] res == " + result);
                }
            } else {
                if (supportStr.charAt(6) == '1') {
                    result = "" + (sensor2 - 40);
                    LogUtil.it(TAG, "charAt[6] res == " + result);
                }
            }
        }
        return result;
    }

    @Override
    public String getName() {
        return ResUtil.getString(R.string.obd_engine_coolant_temperature2);
    }
}
