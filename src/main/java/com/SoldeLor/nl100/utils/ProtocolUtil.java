package com.SoldeLor.nl100.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.config.BroadcastReceiverConstant;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.controller.Controller;
import com.SoldeLor.nl100.controller.ResetEcu;

/**
 * Starts an OBD-II function as a diagnosis session of type 3. The first function after a link
 * (re)connection or a vehicle diagnosis checks the VCI through ResetEcu's OBD-II path; the
 * engine gets the function code as Key_OBDType and reads the OBD-II data of the vehicle folder
 * OBD_VEHICLE.
 */
public class ProtocolUtil {
    public static final String OBD_VEHICLE = "OBDII";

    /**
     * type: 1 read codes, 2 readiness, 3 live data, 4 mode 6, 5 freeze frame, 6 battery test,
     * 7 O2 sensor, 8 MIL status, 9 vehicle info, 10 quick scan, 11 clear codes.
     */
    public static void checkProtocol(final Activity activity, final int type) {
        if (!RunEnvironmentSetting.bluetoothConnection) {
            ToastUtil.showToast(activity, R.string.toast_no_conn_vci);
            return;
        }
        FlApplication.Dia_Type = 3;
        RunEnvironmentSetting.OBDIITYPE = type;
        RunEnvironmentSetting.mContext = activity;
        RunEnvironmentSetting.menuTitle = OBD_VEHICLE;
        RunEnvironmentSetting.vehicleNameReality = OBD_VEHICLE;
        RunEnvironmentSetting.vehicleName = OBD_VEHICLE;
        RunEnvironmentSetting.diagnoseVehicleName = OBD_VEHICLE;
        if (FlApplication.isProtocolChecked) {
            startDiagnose(activity);
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == ResetEcu.ResetEcuSucceed) {
                    FlApplication.isProtocolChecked = true;
                    startDiagnose(activity);
                } else if (msg.what == ResetEcu.ResetEcuFailed) {
                    FlApplication.Dia_Type = 0;
                    RunEnvironmentSetting.OBDIITYPE = 0;
                }
                return true;
            }
        });
        new ResetEcu(handler, activity, true).initReset();
    }

    private static void startDiagnose(Activity activity) {
        activity.startService(new Intent(activity, Controller.class));
        activity.sendBroadcast(new Intent(BroadcastReceiverConstant.ENTER_DIAGNOSE));
    }
}
