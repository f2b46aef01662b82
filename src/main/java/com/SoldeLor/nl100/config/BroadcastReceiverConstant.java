/*
 * Collects the action strings used to send and filter broadcasts between the app's components.
 * App-wide events such as entering or leaving diagnosis, Bluetooth link changes, voltage requests
 * and errors use a ".action." prefix, while the module's own actions end in ".RECEIVER" and carry
 * the name of a screen or service. Receivers match on the exact string, so sender and receiver
 * must use the same constant.
 */
package com.SoldeLor.nl100.config;

/**
 * Compile-time constants are inlined into callers, so changing a value requires recompiling every
 * class that uses it.
 */
public class BroadcastReceiverConstant {
    /**
     * 系统广播，app内部广播
     */
    public static final String ENTER_DIAGNOSE = "com.SoldeLor.nl100.action.enterDiagnose";
    public static final String QUIT_DIAGNOSE = "com.SoldeLor.nl100.action.exitDiagnose";
    public static final String WIFI_CONNECT_CANCEL = "com.SoldeLor.nl100.action.wifiConnectCancel";
    public static final String BLUETOOTH_CONNECTED = "com.SoldeLor.nl100.action.bluetoothConnected";
    public static final String BLUETOOTH_SERVICES_DISCOVERED = "com.SoldeLor.nl100.action.services_discovered";
    public static final String BLUETOOTH_ACTION_DATA_AVAILABLE = "com.SoldeLor.nl100.action.data_available";
    public static final String GET_VOLTAGE = "com.SoldeLor.nl100.action.getVoltage";

    /**
     * Set, get and stop voltage are three distinct actions, so a receiver must register for each
     * one it handles.
     */
    public static final String SET_VOLTAGE = "com.SoldeLor.nl100.action.setVoltage";
    public static final String APP_ERROR = "com.SoldeLor.nl100.action.appError";
    public static final String STOP_VOLTAGE = "com.SoldeLor.nl100.action.stopVoltage";
    public static final String SOCKET_CONNECT_IOEXCEPTION = "com.SoldeLor.nl100.action.socketIOException";
    public static final String BLUETOOTH_DISCONNECT = "com.SoldeLor.nl100.action.bluetoothDisconnect";
    public static final String BLUETOOTH_REGISTER = "com.SoldeLor.nl100.action.bluetoothRegister";

    /**
     * 模块内部的广播
     * Sdk内部调用，Activity之间用
     */
    public static final String RECEIVER_DS = "com.SoldeLor.nl100.DatastreamActivity.RECEIVER";
    /**
     * A separate action from RECEIVER_DS, so broadcasts on one never reach receivers filtering
     * only the other.
     */
    public static final String RECEIVER_DS2 = "com.SoldeLor.nl100.DatastreamActivity.RECEIVER2";
    public static final String RECEIVER_PROGRESS = "com.SoldeLor.nl100.ActivityProgressBar.RECEIVER";
    public static final String RECEIVER_MESSAGEBOX = "com.SoldeLor.nl100.MessageBoxActivity.RECEIVER";
    public static final String RECEIVER_ECUINFO = "com.SoldeLor.nl100.ECUInfoActivity.RECEIVER";     //ECUInfo模块主动退出
    public static final String RECEIVER_MENU = "com.SoldeLor.nl100.MenuActivity.RECEIVER";           //功能选择模块销毁
    public static final String RECEIVER_DEFAULT = "com.SoldeLor.nl100.DefaultActivity.RECEIVER";
    public static final String RECEIVER_DTC = "com.SoldeLor.nl100.DtcActivity.RECEIVER";             //Dtc模块主动退出
    public static final String RECEIVER_SERVER = "com.SoldeLor.nl100.DiagnoseService.RECEIVER";
    /**
     * Holds the same string as RECEIVER_SERVER, so the two are interchangeable: a receiver
     * filtering either one gets broadcasts sent with either.
     */
    public static final String RECEIVER_SERVER_STATIC = "com.SoldeLor.nl100.DiagnoseService.RECEIVER";
    public static final String RECEIVER_MAIN = "com.SoldeLor.nl100.MainActivity.RECEIVER";
    public static final String RECEIVER_DISPLAY_PICTURE = "com.SoldeLor.nl100.DisplayPicture.RECEIVER";   //如果在DisplayPicture模块，可以直接退出到主界面
    public static final String RECEIVER_ACTIVETEST = "com.SoldeLor.nl100.ACTIVETEST.RECEIVER";
    public static final String RECEIVER_ACTIONTEST = "com.SoldeLor.nl100.actiontest.RECEIVER";
    /**
     * Unlike the others, this value uses the com.SoldeLor.alonevehicle prefix, so senders must
     * match that prefix exactly.
     */
    public static final String RECEIVER_USER_RESET = "com.SoldeLor.alonevehicle.ActivityUserReset.RECEIVER";
    public static final String RECEIVER_USER_CUSTOM = "com.SoldeLor.nl100.ActivityUserCustom.RECEIVER";
    public static final String RECEIVER_QUCKSCAN = "com.SoldeLor.nl100.ActivityQuckScan.RECEIVER";          //快速扫描(针对模块ID和ECU扫描)
    /**
     * Distinct from RECEIVER_QUCKSCAN, so the two quick-scan screens can be addressed separately.
     */
    public static final String RECEIVER_QUCKSCAN_NEW = "com.SoldeLor.nl100.NewQuickScanActivity.RECEIVER";  //快速扫描new(对应SCAN的OBD的快速扫描数据流)
    public static final String RECEIVER_WIDGET = "com.SoldeLor.nl100.ActivityWidget.RECEIVER";              //Widget模块
}
