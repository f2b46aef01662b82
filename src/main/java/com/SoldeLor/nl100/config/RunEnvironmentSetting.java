package com.SoldeLor.nl100.config;

import android.content.Context;

import com.SoldeLor.nl100.FlApplication;

/**
 * Run-time state shared by the screens, the link and the diagnosis controller.
 */
public class RunEnvironmentSetting {
    /** The screen in front; every screen sets it and dialogs use it as their Context. */
    public static Context mContext;
    /** True while a VCI is connected, whatever the link. */
    public static boolean bluetoothConnection = false;
    /** Demo mode: diagnosis without a VCI (SettingActivity run mode 1). */
    public static boolean isbDemo = false;
    public static boolean isStartDiagnose = false;
    /** Units: true imperial, false metric. */
    public static boolean bUnitModel = false;
    /** BLE chunk size in bytes. */
    public static int MTU = 20;
    /** 1 on the VCI's Wi-Fi, 2 on another Wi-Fi. */
    public static int ContectedType = 0;
    public static int HardwareVersion = 0;
    /** Longest wait for one reply packet, in ms. */
    public static int WaitCommPacketMaxTime = 5000;
    public static int OBDIITYPE = 0;
    public static int DIAGNOSES_TYPE = 0;
    public static int brandID = 0;
    public static String BLE4_2_ADDR = "";
    public static String baseSOLibVer = "";
    public static String diagnoseVehicleName = "";
    public static String menuTitle = "";
    public static String vehicleName = "";
    public static String vehicleNameReality = "";
    public static String vehicleRootId = "";
    public static String DiagnosePath = "";
    public static String DiagnosePath_new = "";
    public static String DiagnoseCodeFlag = "";
    public static String DiagnosisLogPath = "";
    public static String downCarVersion = "";

    /**
     * Closes the diagnosis screens above the menu before the screen of screenType (0 menu,
     * 4 system info, 16 picture) opens, so that it comes up over the menu.
     */
    public static void ResetOtherActivity(int screenType) {
        FlApplication.sInstance.finishDiagnoseActivities();
    }
}
