/*
 * Holds the action strings used to open the module's screens through intents; each value is an
 * activity class path followed by the same ".NexzGOOGLE" suffix. Intent matching compares the
 * exact string, so a changed value must change on the sending and the receiving side together.
 */
package com.SoldeLor.nl100.config;

/**
 * All members are compile-time constants, so Java inlines them into callers, and editing a value
 * requires recompiling every class that uses it.
 */
public class ActivityIdentify {
    /**
     * 模块内部的Activity使用此常量进行跳转
     */
    public static final String ACTIVITY_DATASTREAM = "com.SoldeLor.nl100.activity.DataStreamActivity.NexzGOOGLE";  //数据流
    public static final String ACTIVITY_MULTISELECT = "com.SoldeLor.nl100.activity.MultiSelectActivity.NexzGOOGLE";//多选界面
    public static final String ACTIVITY_DTC = "com.SoldeLor.nl100.activity.DTCActivity.NexzGOOGLE";//	读码
    public static final String ACTIVITY_ECUINFO = "com.SoldeLor.nl100.activity.ECUInfoActivity.NexzGOOGLE";//	ECU信息
    public static final String ACTIVITY_QUCKSCAN_NEW = "com.SoldeLor.nl100.activity.NewQuickScanActivity.NexzGOOGLE";//OBD的数据诊断
    public static final String ACTIVITY_QUCKSCAN = "com.SoldeLor.nl100.activity.QuickScanActivity.NexzGOOGLE";//	快速扫描
    public static final String ACTIVITY_USERCUSTOM = "com.SoldeLor.nl100.activity.ActivityUserCustom.NexzGOOGLE";//	用户自定义
    /**
     * The value names DiagnosisActivity, not a user-reset class; matching goes by this string, not
     * by the constant's name.
     */
    public static final String ACTIVITY_USERESET = "com.SoldeLor.nl100.activity.DiagnosisActivity.NexzGOOGLE";//用户重置模块（dirname跳转）
    public static final String ACTIVITY_ACTIVETEST = "com.SoldeLor.nl100.activity.ActiveTestActivity.NexzGOOGLE";//	主动测试
    public static final String ACTIVITY_DISPLAY_PICTURE = "com.SoldeLor.nl100.activity.DisplayPictureActivity.NexzGOOGLE";//	显示图片（诊断数据库中Vehicle中的图片）
    public static final String ACTIVITY_EXITDIAGNOSE_MAIN = "com.SoldeLor.nl100.activity.MainActivity.NexzGOOGLE";//	退出诊断模块，回到主界面，不要添加任何参数
    public static final String ACTIVITY_NEWDTCLOOK = "com.SoldeLor.nl100.activity.QuickTestLookActivity.NexzGOOGLE";//	DTC查看（针对某组数据查看）
    /**
     * Carries no note of its own; like its neighbours it is the activity path plus the shared
     * suffix.
     */
    public static final String ACTIVITY_PROGRESS = "com.SoldeLor.nl100.activity.ActivityProgressBar.NexzGOOGLE";
    public static final String ACTIVITY_MENU = "com.SoldeLor.nl100.activity.MenuActivity.NexzGOOGLE";//	自定义主界面Menu
    public static final String ACTIVITY_WIDGET = "com.SoldeLor.nl100.activity.ActivityWidget.NexzGOOGLE";//	自定义UIWidget模块，根据自带的filename读取行列配置参数，进行加载
    public static final String ACTIVITY_BATTERY_PACK_STREAM = "com.SoldeLor.nl100.activity.BatteryPackTestActivity.NexzGOOGLE";//电池包检测
}
