package com.SoldeLor.nl100.command.linklayer;

import android.os.Message;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.activity.SubsystemActivity;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.controller.Controller;
import com.SoldeLor.nl100.controller.MenuState;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.ResUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's side of an OBD-II session (FlApplication.Dia_Type 3), which has no menu. The engine
 * lists the ECUs that answer a function with message 70 (Key_ecuIds, CAN ids), which opens
 * SubsystemActivity; Select_ECU_ID hands the chosen ECU back as the frame
 * {0x00, 8, 70, 13, id (2 bytes), count (2 bytes)} and waits for that ECU's rows, message 71
 * (Key_strtitle, Key_rows), which the function's screen shows. Every other message of the session
 * opens a diagnosis screen through a MenuState.
 */
public class BasicDiagnosticUnitObd {
    private static final String TAG = "BasicDiagnosticUnitObd";
    /** OBD-II protocol found on the vehicle; 0 = not known yet (cleared on a link loss). */
    public static int PROTOCOL_TYPE = 0;
    private static final long ROWS_TIMEOUT = 10000;
    private static BasicDiagnosticUnitObd instance;

    private Controller controller;
    private JSONObject rows;
    private boolean handingOver;

    public static synchronized BasicDiagnosticUnitObd GetInstance() {
        if (instance == null) {
            instance = new BasicDiagnosticUnitObd();
        }
        return instance;
    }

    /**
     * Takes an engine message of an OBD-II session; false leaves it to OriginalState (the init
     * and exit, and the ECU info and picture screens that a MenuState hands back to it).
     */
    public boolean handleMessage(Controller controller, Message msg) {
        JSONObject json = (JSONObject) msg.obj;
        switch (json.optInt("Key_function", -2)) {
            case 70: {
                this.controller = controller;
                PROTOCOL_TYPE = json.optInt("Key_protocol", PROTOCOL_TYPE);
                JSONArray array = json.optJSONArray("Key_ecuIds");
                ArrayList<Integer> ids = new ArrayList<>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    ids.add(array.optInt(i));
                }
                SubsystemActivity.actStart(RunEnvironmentSetting.mContext, RunEnvironmentSetting.OBDIITYPE, ids);
                return true;
            }
            case 71:
                synchronized (this) {
                    rows = json;
                    notifyAll();
                }
                return true;
            case 254:
            case 255:
                return false;
            default: {
                if (handingOver) {
                    return false;
                }
                handingOver = true;
                try {
                    MenuState menuState = new MenuState(controller);
                    controller.changeState(menuState);
                    menuState.handleMessage(msg);
                } finally {
                    handingOver = false;
                }
                return true;
            }
        }
    }

    /**
     * Hands the chosen ECU (CAN id) to the engine and waits, off the UI thread, for its rows.
     */
    public void Select_ECU_ID(int id, int count) {
        synchronized (this) {
            rows = null;
            if (controller == null) {
                return;
            }
            controller.resultToDiagnose(new byte[]{0x00, 8, 70, 13,
                    (byte) (id >> 8), (byte) id, (byte) (count >> 8), (byte) count});
            long end = System.currentTimeMillis() + ROWS_TIMEOUT;
            try {
                while (rows == null && System.currentTimeMillis() < end) {
                    wait(end - System.currentTimeMillis());
                }
            } catch (InterruptedException e) {
                LogUtil.d(TAG, "Select_ECU_ID interrupted");
            }
        }
    }

    /** Rows the engine sent for the chosen ECU (message 71), or null. */
    public synchronized JSONObject getRows() {
        return rows;
    }

    /**
     * Name of the OBD-II system that answers from the address whose low byte is given in hex
     * ("e8" is the engine's CAN reply id 0x7E8, "10" its ISO/J1850 address).
     */
    public String GetOBDIISysStrs(String hexLowByte) {
        switch (hexLowByte) {
            case "e8":
            case "10":
                return ResUtil.getString(R.string.obd_sys_engine);
            case "e9":
            case "18":
                return ResUtil.getString(R.string.obd_sys_transmission);
            case "ea":
            case "eb":
                return ResUtil.getString(R.string.obd_sys_battery);
            default:
                return ResUtil.getString(R.string.obd_sys_other);
        }
    }
}
