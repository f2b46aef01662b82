/*
 * A started and bound Android service that runs one vehicle diagnose session. onStartCommand
 * creates the Diagnose framework object and passes it an inbox Handler and a shared CommData. The
 * framework posts messages to the handler, and the inboxHandlerMsg callback sorts them by code.
 * Error codes open dialogs. Functions 60 and 62 draw message boxes, 131 and 132 relay a packet to
 * the vehicle interface on a worker thread, and any other function goes to the current
 * ControllerState. Answers go back through resultToDiagnose, which stores the bytes in the shared
 * CommData and wakes a thread waiting on it. Broadcasts sent to the receiver registered in
 * onCreate are forwarded to the same state object.
 */
package com.SoldeLor.nl100.controller;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.activity.FeedbackActivity;
import com.SoldeLor.nl100.activity.SettingActivity;
import com.SoldeLor.nl100.activity.SplashActivity;
import com.SoldeLor.nl100.activity.StoreActivity;
import com.SoldeLor.nl100.bean.CommData;
import com.SoldeLor.nl100.bean.CommWithECUData;
import com.SoldeLor.nl100.bluetooth.ReadByteDataStream;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.config.StaticClass;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.entity.DiagnoseEntity;
import com.SoldeLor.nl100.entity.Entity;
import com.SoldeLor.nl100.utils.FileUtils;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.TD.Model.Diagnose;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Controller extends Service {

    static {
        // Runs once, when the class is first initialised. If the native library cannot be found,
        // class loading fails with UnsatisfiedLinkError before any service method runs.
        System.loadLibrary("NDasFrame");
    }

    private static final String TAG = "Controller";

    /**
     * Created anew on every start command, together with the inbox handler it posts to.
     */
    private Diagnose diagnose = null;
    /**
     * State object that handles framework messages this class does not treat itself, and every
     * broadcast caught by diagReceiver. It starts as an OriginalState and is swapped through
     * changeState.
     */
    private ControllerState controllerState;
    private Handler outboxHandler = null;
    // Receives the messages posted by the diagnose framework
    private Handler inboxHandler = null;

    private CustomDialog msgBox = null;
    private CustomDialog msgEnterDiagnose = null;


    /**
     * Shared with Diagnose and used as the monitor in resultToDiagnose. It is final so that every
     * thread locks and notifies the same object.
     */
    private final CommData data = new CommData();

    private CommWithECUData ecuData = new CommWithECUData();

    /**
     * Bytes that the last function 131 message asked to send to the vehicle interface.
     */
    private JSONArray jsonArray = null;

    private int packetID = -1;

    private boolean bstart = false;

    private Context context = null;

    private List<String> BTNameList = null;
    private List<BluetoothDevice> BTDeviceList = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice BtDevice = null;


    private ReadByteDataStream mSendAndReceive = null;

    private int servicePid = -10;

    private Resources resources = null;

    private String strOK = null;
    private String strCancel = null;
    private String strYes = null;
    private String strNo = null;
    private String strRetry = null;
    private String strIgnore = null;
    private String strAbort = null;
    private String strPrev = null;
    private String strNext = null;
    private String strFinish = null;
    /**
     * Response of the last exchange with the vehicle interface. CommECUThread writes it and hands
     * it to resultToDiagnose.
     */
    private byte[] result = null;

    int mSoundId;
    SoundPool mSoundPool;
    /**
     * Set when the center button of a function 62 box is tapped. It makes the next answer for a
     * box with a positive index carry 0 instead of -1, and that answer clears it.
     */
    private  boolean isNewMsgBoxCancel = false ;
    /**
     * JSON text of the last function 60 box. It lets the handler recognise the same button-less
     * box when it arrives again.
     */
    private  String strPreObject = null ;
    /**
     * JSON text of the last function 62 box, used by parseMsgBox to recognise a repeat.
     */
    private  String strPreNewObject = null ;
    private static ActivityManager manager;

    /**
     * Click handler shared by every button of the boxes built in parse. It answers {0, 5, 60, 0,
     * code}, where the code is the button1..3 value that parse chose for the tapped slot. For
     * example, in an OK/Cancel box the left tap sends {0, 5, 60, 0, 1}. The box closes after the
     * answer, and an OBD-II session (Dia_Type 3) also stops the service.
     */
    private View.OnClickListener dlgListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int buttonCode = 0;
            byte[] flag = new byte[5];
            flag[0] = 0;
            flag[1] = 5;
            flag[2] = 60;
            flag[3] = 0;
            switch (view.getId()) {
                case R.id.btn_common_dialog_double_left: {
                    buttonCode = button1;
                    break;
                }
                case R.id.btn_common_dialog_double_conter: {
                    buttonCode = button2;
                    break;
                }
                case R.id.btn_common_dialog_double_right: {
                    buttonCode = button3;
                    break;
                }
            }
            // Only the low byte of the code is sent; every code assigned in parse fits in it.
            flag[4] = (byte) (buttonCode & 0xff);
            resultToDiagnose(flag);
            CancelMessage();
            if (3 == FlApplication.Dia_Type) {
                FlApplication.Dia_Type = 0;
                RunEnvironmentSetting.OBDIITYPE = 0;
                stopSelf();
            }
        }
    };

    /**
     * Answer codes for the left, center and right button slots, set per layout in parse. A layout
     * sets only the slots it shows, so the other slots keep older values. parseMsgBox sends
     * button2 as byte 3 of its answer.
     */
    private int button1 = 0, button2 = 0, button3 = 0;

    /**
     * Constants used by the message boxes. BTN_* are answer codes. adsMB_* are layout codes
     * matched against Key_messagebuttonflag. adsMB_Print (0x40) and adsMB_Help (0x80) are bit
     * flags that parse removes before matching.
     */
    public interface dialogListener {
        public int BTN_OK = 0x01;
        public int BTN_CANCEL = 0x02;
        public int BTN_NEXT = 0x00;
        public int adsMB_OK = 1;
        public int adsMB_Cancel = 2;
        public int adsMB_OKCancel = 3;
        public int adsMB_YesNo = 4;
        public int adsMB_YesNoCancel = 5;
        public int adsMB_RetryCancel = 6;
        public int adsMB_AbortRetryIgnore = 7;
        public int adsMB_IgnoreAbort = 8;
        public int adsMB_OK_Return = 9;
        public int adsMB_NoButton = 0;
        public int adsMB_PrevFinish = 0x19;
        public int adsMB_NextCancel = 0x16;
        public int adsMB_PrevNextCancel = 0x17;
        public int adsMB_Help = 0x80;
        public int adsMB_OK_Print = 0x41;
        public int adsMB_Print = 0x40;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients in the same process get the service instance through ControllerBinder and call
        // its methods directly.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered before any start command and is unregistered in onDestroy.
        registerBroadcastReceiver();
        initSound();
        context = this;

    }

    private void initSound() {
        // A pool of one stream on the system audio stream. load is asynchronous; the sound is
        // played by exitDiagnose in run mode 0.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        mSoundId = mSoundPool.load(this, R.raw.shine, 1);

    }

    public class ControllerBinder extends Binder {
        public Controller getController() {
            return Controller.this;
        }
    }


    private final IBinder mBinder = new ControllerBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A "starting" dialog on the activity context kept in RunEnvironmentSetting. It stays up
        // until CancelMessage runs or the first message that reaches the JSON handling arrives.
        if(RunEnvironmentSetting.mContext != null) {
            msgEnterDiagnose = new CustomDialog(RunEnvironmentSetting.mContext);
            msgEnterDiagnose.show();
            msgEnterDiagnose.setCancelable(false);
            msgEnterDiagnose.setHintText(getString(R.string.diagnosis_starting));
        }
        // An existing state survives repeated start commands, while the handler, Diagnose and
        // dialog are created again each time.
        if (controllerState == null) {
            controllerState = new OriginalState(this);
        }
        strOK = getString(R.string.str_button_ok);
        strCancel = getString(R.string.str_button_cancel);
        strYes = getString(R.string.yes);
        strNo = getString(R.string.no);
        strRetry = getString(R.string.str_button_retry);
        strIgnore = getString(R.string.str_button_ignore);
        strAbort = getString(R.string.str_button_abort);
        strPrev = getString(R.string.str_button_previous);
        strNext = getString(R.string.str_button_next);
        strFinish = getString(R.string.str_button_finish);

        // The Handler is built on the thread that runs onStartCommand, the main thread. The
        // callback therefore runs where dialogs can be shown.
        inboxHandler = new Handler(inboxHandlerMsg);

        this.diagnose =
                new Diagnose(inboxHandler, data);

        // A box on the service context. Every path that shows a box replaces it first with one on
        // the activity context.
        msgBox = new CustomDialog(this);

        BTNameList = new ArrayList<String>();
        BTDeviceList = new ArrayList<BluetoothDevice>();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Started only after the button strings and the handler exist, because the framework may
        // post messages right away.
        startDiagnose();

        // Cleared while the service runs. onDestroy sets it again once the receiver is
        // unregistered.
        PreferencesUtil.setRecoveryServicePreferences(this,false);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.dt("dong","\u670d\u52a1Controller onDestroy() ######\u9000\u51fa######");
        // unregisterReceiver throws when the receiver is not registered. The recovery flag is set
        // only when unregistering succeeds, and any exception is swallowed.
        CancelMessage();
        try {
            if (diagReceiver != null) {
                unregisterReceiver(diagReceiver);
                PreferencesUtil.setRecoveryServicePreferences(this,true);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void startDiagnose() {
        diagnose.start();
    }

    /**
     * Ends the session. It plays the sound in run mode 0, broadcasts the exit action, clears
     * isStartDiagnose, closes the OBD-II screens when Dia_Type is 3, and stops the service.
     */
    public void exitDiagnose() {
        if (SettingActivity.TYPE_RUN_MODE == 0) {
            mSoundPool.play(mSoundId, 1, 1, 0, 0, 1);
        }
        LogUtil.dt("dong","#########\u9000\u51fa\u8bca\u65ad##########");
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.SoldeLor.nl100.action.exitDiagnose");
        context.sendBroadcast(broadIntent);
        RunEnvironmentSetting.isStartDiagnose = false;
        // An OBD-II session has no menu to go back to: its screens close with it.
        if (3 == FlApplication.Dia_Type) {
            FlApplication.Dia_Type = 0;
            RunEnvironmentSetting.OBDIITYPE = 0;
            FlApplication.sInstance.finishDiagnoseActivities();
        }
        stopSelf();
    }

    /**
     * From now on, framework messages and broadcasts go to the new state.
     */
    public final void changeState(ControllerState newState) {
        controllerState = newState;
    }

    public final void notifyToUI(Intent intent) {
        if (intent != null)
            sendBroadcast(intent);
    }

    /**
     * Drops any queued messages with code 255 from the inbox before they are handled.
     */
    public final void clearMessageHandler() {
        if (inboxHandler.hasMessages(255))
            inboxHandler.removeMessages(255);
    }

    // broadcastIntent
    public final void notifyToUI(String action, int ANSWER, Serializable data) {
        Intent intent = new Intent(action);
        Bundle bd = new Bundle();
        bd.putInt("Loop", 0);
        bd.putInt("ANSWER", ANSWER);
        bd.putSerializable("GUIPARAM", data);
        intent.putExtras(bd);
        notifyToUI(intent);
    }

    /**
     * Ordered broadcast: receivers get it one at a time by priority, and Loop carries the caller's
     * value.
     */
    public final void notifyToUI(String action, int ANSWER, Serializable data, int parameterLoop) {
        Intent intent = new Intent(action);
        Bundle bd = new Bundle();
        bd.putInt("Loop", parameterLoop);
        bd.putInt("ANSWER", ANSWER);
        bd.putSerializable("GUIPARAM", data);
        intent.putExtras(bd);
        sendOrderedBroadcast(intent, null);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
     * NEWDIAGNOSEFLAG 0 is added only when an entity is passed.
     */
    public final void changeActivity(String action, Entity entity) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        if (entity != null) {
            Bundle bd = new Bundle();
            bd.putSerializable("GUIPARAM", entity);
            intent.putExtras(bd);
            intent.putExtra(StaticClass.NEWDIAGNOSEFLAG, (char) 0);
        }
        startActivity(intent);
    }


    /**
     * @param action
     * @param data
     */
    public final void changeNewActivity(String action, Serializable data) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        if (data != null) {
            Bundle bd = new Bundle();
            bd.putSerializable("GUIPARAM", data);
            intent.putExtras(bd);
            intent.putExtra(StaticClass.NEWDIAGNOSEFLAG, (char) 0);
        }
        startActivity(intent);
    }

    /**
     * @param action
     * @param entity
     * @param menutype
     */
    public final void changeActivity(String action, DiagnoseEntity entity, char menutype) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(StaticClass.NEWDIAGNOSEFLAG, menutype);
        intent.setAction(action);
        if (entity != null) {

            Bundle bd = new Bundle();
            bd.putSerializable("GUIPARAM", entity);
            intent.putExtras(bd);
        }
        startActivity(intent);
    }

    /**
     * @param msg
     */
    public final void sendCommandToModel(Message msg) {
        outboxHandler.sendMessage(msg);
    }

    /**
     * The notify must happen while holding data's monitor, or it throws
     * IllegalMonitorStateException. It wakes one thread waiting on data. It is called from the
     * main thread, from button clicks, and from CommECUThread. Exceptions are only logged, so the
     * caller never learns that sending failed.
     */
    public final void resultToDiagnose(byte[] b) {
        synchronized (data) {
            try {
                data.sendData(b);
                data.notify();
                LogUtil.it("Controller.java ", "resultToDiagnose notify");
            } catch (Exception e) {
                LogUtil.dt("FPFP", "send_e:" + e);
            }
        }
    }

    // Dispatches the messages of the diagnose framework by their function code
    private Handler.Callback inboxHandlerMsg = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int function = 0;
            boolean ret = false;
            JSONObject jsonObject = null;
            byte[] flag = null;

            // VCI abnormal: restart the app
            if (msg.what == 555) {
                if(RunEnvironmentSetting.mContext != null) {
                    if (errDialog != null && errDialog.isShowing()) {
                        return true;
                    }
                    errDialog = new CustomDialog(RunEnvironmentSetting.mContext);
                    errDialog.show();
                    errDialog.setCancelable(false);
                    errDialog.setCanceledOnTouchOutside(false);
                    errDialog.setHintText(getString(R.string.toast_vci_abnormal));
                    errDialog.setCenterButton(R.string.dialog_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(RunEnvironmentSetting.mContext, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });

                }
                return true;
            }
            // Unknown error: offer to send feedback
            if (msg.what == 20000) {
                CancelMessage();
                if (RunEnvironmentSetting.mContext != null) {
                    CustomDialog mboxAtion = new CustomDialog(RunEnvironmentSetting.mContext);
                    mboxAtion.show();
                    mboxAtion.setHintText(getString(R.string.unknownerror_please_contact_the_manufacturer));
                    mboxAtion.setLeftButton(R.string.no, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mboxAtion.dismiss();
                        }
                    });
                    mboxAtion.setRightButton(R.string.dialog_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(RunEnvironmentSetting.mContext, FeedbackActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            mboxAtion.dismiss();
                        }
                    });
                }
                return true;
            }

            // Offer to delete the vehicle model and fetch it again from the store
            if (msg.what == 10000) {
                CancelMessage();
                if (RunEnvironmentSetting.mContext != null) {
                    CustomDialog mboxAtion = new CustomDialog(RunEnvironmentSetting.mContext);
                    mboxAtion.show();
                    mboxAtion.setHintText(getString(R.string.the_model_again));
                    mboxAtion.setLeftButton(R.string.no, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mboxAtion.dismiss();
                        }
                    });
                    mboxAtion.setRightButton(R.string.dialog_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String vehiclePath = null;
                            // Deletes the folder of the current vehicle under
                            // the SCAN folder before opening the store, so the model can be
                            // fetched again.
                            vehiclePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN) + File.separator + RunEnvironmentSetting.diagnoseVehicleName;
                            File vehicleDir = new File(vehiclePath);
                            if (vehicleDir.exists()) {
                                FileUtils.DeleteFile(vehicleDir);
                            }
                            Intent intent = new Intent(RunEnvironmentSetting.mContext, StoreActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            mboxAtion.dismiss();
                        }
                    });

                }
                return true;
            }
            // Every code that reaches this point is expected to carry a JSONObject in msg.obj.
            jsonObject = (JSONObject) msg.obj;

            if (msgEnterDiagnose != null) {
                msgEnterDiagnose.dismiss();
                msgEnterDiagnose = null;
            }
            // Launch failure: resets Dia_Type when OK is tapped and sends no answer to the
            // framework.
            if (msg.what == 240 && RunEnvironmentSetting.mContext != null) {
                final CustomDialog mBoxLaunchSo = new CustomDialog(RunEnvironmentSetting.mContext);
                mBoxLaunchSo.show();
                mBoxLaunchSo.setHintText(R.string.failed_launch_diagnose);
                mBoxLaunchSo.setCenterButton(R.string.str_button_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlApplication.Dia_Type = 0;
                        mBoxLaunchSo.dismiss();
                    }
                });
                return true;
            }
            if (jsonObject.length() < 0) {
                return false;
            }

            // When Key_function is missing, function becomes -2, which matches no branch, so the
            // message goes to controllerState.
            try {
                function = jsonObject.getInt("Key_function");
            } catch (JSONException e) {
                e.printStackTrace();
                function = -2;
            }

            if (60 == function) {

                strPreNewObject = null ;

                int Key_messagebuttonflag =0 ;
                try {
                    Key_messagebuttonflag = jsonObject.getInt("Key_messagebuttonflag");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // The same message box without buttons again: only acknowledge it
                if (strPreObject != null && strPreObject.equals(jsonObject.toString()) && Key_messagebuttonflag == 0) {
                    LogUtil.i("tag_debug", " aaa");
                    flag = new byte[]{0, 5, 60, 0, 0};
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    resultToDiagnose(flag);
                    return true;
                } else {
                    LogUtil.i("tag_debug", " bbb");
                    // Remembers this box, then closes the previous one before parse draws the new
                    // one.
                    strPreObject = jsonObject.toString();
                    CancelMessage();

                    try {

                        ret = parse(jsonObject);

                    } catch (Exception e) {
                        LogUtil.dt("FFLL3","e:"+e);
                    }
                }
            } else if (62 == function) {

                ret = parseMsgBox(jsonObject);

            } else if (252 == function) {

                LogUtil.it("tag_debug", String.format("set diagnosis log path start"));
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    RunEnvironmentSetting.DiagnosisLogPath = jsonObject.getString("Key_logfilePath");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                flag = new byte[5];
                flag[0] = 0;
                flag[1] = 5;

                resultToDiagnose(flag);
                LogUtil.it("tag_debug", "set diagnosis log path end");

            } else if (131 == function) {

                // With no Bluetooth link to the VCI, the framework still gets the answer {0, 5, 0,
                // 0, 0} so it does not keep waiting. The toast appears only for LINK_TYPE 4.
                if (false == RunEnvironmentSetting.bluetoothConnection) {
                    if (Config.LINK_TYPE == 4) {
                        ToastUtil.showToast(context, R.string.toast_no_conn_vci);
                    }
                    byte[] flags = new byte[5];
                    flags[0] = 0;
                    flags[1] = 5;
                    resultToDiagnose(flags);
                    return false;
                }

                try {
                    packetID = jsonObject.getInt("Key_packetID");
                    jsonArray = jsonObject.getJSONArray("key_diagnoseToEcu");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Copies the packet into the static writeToECU buffer, with lengthToECU as its
                // size. Each int is narrowed to a byte, so 255 is stored as -1 with the same bits.
                mSendAndReceive = ReadByteDataStream.getReadByteDataStream();
                ReadByteDataStream.lengthToECU = jsonArray.length();
                for (int i = 0; i < ReadByteDataStream.lengthToECU; i++) {
                    try {
                        ReadByteDataStream.writeToECU[i] = (byte) jsonArray.getInt(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // For LINK_TYPE 1 the worker thread writes before every read. Every other link
                // writes once here.
                if (Config.LINK_TYPE != 1)
                    mSendAndReceive.WriteToECU();

                // The read blocks, so it runs off the main thread; its result reaches the
                // framework through resultToDiagnose.
                new CommECUThread().start();

            } else if (132 == function) {

                // Reads again without a new packet. The write is repeated only for LINK_TYPE 1,
                // using the bytes already in writeToECU.
                new CommECUThread().start();
            } else if (150 == function) {
                // Acknowledges with {0, 5, 0, 0, 0} after a 300 ms pause.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                flag = new byte[5];
                flag[0] = 0;
                flag[1] = 5;
                resultToDiagnose(flag);
            } else if (230 == function) {
                // Only updates the wait time; no answer is sent back.
                try {
                    RunEnvironmentSetting.WaitCommPacketMaxTime = jsonObject.getInt("Key_WaitCommPacketMaxTime");
                    LogUtil.i("WaitCommPacketMaxTime:" + RunEnvironmentSetting.WaitCommPacketMaxTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {


                // Any other function clears both repeat markers and closes the box before the
                // state handles the message.
                strPreNewObject = null ;
                CancelMessage();

                strPreObject = null;

                ret = controllerState.handleMessage(msg);

            }
            return ret;
        }
    };


    private CustomDialog errDialog;

    /**
     * Draws or refreshes a function 62 box from the title and the first "datas" entry: its first
     * button's content and status, img, message and index. It answers {0, 5, 62, button2, x}. x is
     * -1 (0xFF) when index is 0 or nothing was tapped, and 0 once after a tap when index > 0. For
     * example, with index 2 and the button tapped, the answer is {0, 5, 62, 0, 0} and the tap mark
     * is cleared.
     */
    private boolean parseMsgBox(JSONObject jsonObject) {

        byte[] flag = new byte[5];
        String titleName = null;
        String content = null;
        int Key_cbsflag = 0;
        String btncontent = null;
        int Key_messagebuttonflag = 0;

        // The same message box again: only answer with the button state
        if (strPreNewObject != null && strPreNewObject.equals(jsonObject.toString()) ){
            LogUtil.i("tag_debug", " new aaa");

            int buttonId = 0 ;
            try {
                titleName = jsonObject.getString("Key_title");
                JSONArray message = jsonObject.getJSONArray("datas");
                JSONObject messageJson = message.getJSONObject(0);

                JSONArray messageflagArray = messageJson.getJSONArray("buttons");
                btncontent = messageflagArray.getJSONObject(0).getString("content");
                Key_messagebuttonflag = messageflagArray.getJSONObject(0).getInt("status");
                Key_cbsflag = messageJson.getInt("img");
                content = messageJson.getString("message");
                buttonId = messageJson.getInt("index") ;
            } catch (JSONException e) {
                e.printStackTrace();
                buttonId = 0;
            }
            flag = new byte[5];
            flag[0] = 0;
            flag[1] = 5;
            flag[2] = 62;
            // Byte 3 carries button2. The first showing of a box sets it to 0, but a function 60
            // box in between may have changed it.
            flag[3] = (byte)button2;
            flag[4] = -1;


            if (buttonId == 0) {
                flag[4] = -1;

            }else if(buttonId > 0 && isNewMsgBoxCancel ){
                flag[4] = 0;
                isNewMsgBoxCancel = false ;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            resultToDiagnose(flag);

            return true ;

        }

        LogUtil.i("tag_debug", " new bbb");

        strPreNewObject = jsonObject.toString();


        // Closes any open box and draws the new one on the activity context.
        CancelMessage();
        msgBox = new CustomDialog(RunEnvironmentSetting.mContext);
        msgBox.show();

        int buttonId = 0 ;
        try {
            titleName = jsonObject.getString("Key_title");
            JSONArray message = jsonObject.getJSONArray("datas");
            JSONObject messageJson = message.getJSONObject(0);

            JSONArray messageflagArray = messageJson.getJSONArray("buttons");
            btncontent = messageflagArray.getJSONObject(0).getString("content");

            Key_messagebuttonflag = messageflagArray.getJSONObject(0).getInt("status");
            Key_cbsflag = messageJson.getInt("img");
            content = messageJson.getString("message");
            buttonId = messageJson.getInt("index");
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure leaves index 0, so the answer carries -1 in byte 4.
            buttonId = 0;
        }

        msgBox.setTitleName(titleName);

        msgBox.setHintText(content);

        // img 1 adds a progress animation to the box.
        if (Key_cbsflag == 1) {
            msgBox.showProcessAnim();
        }

        // The center button can be tapped only when the first button's status is 1.
        msgBox.getDoubleCenterBtn().setEnabled(Key_messagebuttonflag == 1);

        msgBox.setCancelable(false);

        button2 = 0;
        // The tap neither closes the box nor answers. It marks the cancel and clears the repeat
        // marker, so the next copy of this message is drawn again and answered with 0.
        msgBox.setCenterButton(btncontent, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isNewMsgBoxCancel = true ;
                //清空相同报文参数
                strPreNewObject = null ;

            }
        });

        flag = new byte[5];
        flag[0] = 0;
        flag[1] = 5;
        flag[2] = 62;
        flag[3] = (byte)button2;
        flag[4] = -1;
        if (buttonId == 0) {
            flag[4] = -1;

        }else if(buttonId > 0 && isNewMsgBoxCancel ){
            flag[4] = 0;
            isNewMsgBoxCancel = false ;
        }

        resultToDiagnose(flag);
        return true;

    }

    /**
     * Shows a function 60 box with its content, then sets buttons by layout code. When
     * Key_messagebuttonflag is missing it becomes -110. That value matches no case, so the box
     * shows text only and nothing is answered.
     */
    private boolean parse(JSONObject jsonObject) {

        String content = null;
        int Key_messagebuttonflag = 0;

        msgBox = new CustomDialog(RunEnvironmentSetting.mContext);
        msgBox.show();

        try {
            content = jsonObject.getString("Key_messageboxcontent");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        msgBox.setHintText(content);

        try {
            Key_messagebuttonflag = jsonObject.getInt("Key_messagebuttonflag");

        } catch (JSONException e) {
            e.printStackTrace();
            Key_messagebuttonflag = -110;
        }

        // Only button-less boxes stay marked as repeats; any other layout clears the marker so the
        // next copy is drawn again.
        if (0 != Key_messagebuttonflag) {
            strPreObject = null;
        }

        // Drop the print and help bits
        Key_messagebuttonflag &= ~0x40;
        Key_messagebuttonflag &= ~0x80;

        // The outer switch lists the accepted layouts. A code outside it, such as 2 combined with
        // an unknown bit, leaves a box with text only and no answer.
        switch (Key_messagebuttonflag) {
            case dialogListener.adsMB_NoButton:
            case dialogListener.adsMB_NextCancel:
            case dialogListener.adsMB_PrevFinish:
            case dialogListener.adsMB_PrevNextCancel:
            case dialogListener.adsMB_OK:
            case dialogListener.adsMB_Cancel:
            case dialogListener.adsMB_OKCancel:
            case dialogListener.adsMB_RetryCancel:
            case dialogListener.adsMB_YesNo:
            case dialogListener.adsMB_YesNoCancel:
            case dialogListener.adsMB_AbortRetryIgnore:
            case dialogListener.adsMB_IgnoreAbort:
            case dialogListener.adsMB_OK_Return:

                switch (Key_messagebuttonflag) {
                    case dialogListener.adsMB_NoButton:
                        msgBox.setCancelable(false);
                        // No buttons: the answer is sent at once, and the box stays until the next
                        // message closes it.
                        resultToDiagnose(new byte[]{0, 5, 60, 0, 0});
                        break;

                    case dialogListener.adsMB_NextCancel:
                        msgBox.setLeftRightButton(strNext, strCancel, dlgListener);
                        msgBox.setCancelable(false);
                        // Next answers 9 (BTN_NEXT 0 + 9) and Cancel answers 2.
                        button1 = dialogListener.BTN_NEXT + 9;
                        button3 = dialogListener.BTN_CANCEL;
                        break;

                    case dialogListener.adsMB_PrevFinish:
                        msgBox.setLeftRightButton(strPrev, strFinish, dlgListener);
                        msgBox.setCancelable(false);
                        // Previous answers 8 and Finish answers 10.
                        button1 = dialogListener.BTN_NEXT + 8;
                        button3 = dialogListener.BTN_NEXT + 10;
                        break;

                    case dialogListener.adsMB_PrevNextCancel:
                        msgBox.setLeftCenterRightButton(strPrev, strNext, strCancel, dlgListener);
                        msgBox.setCancelable(false);
                        button1 = dialogListener.BTN_NEXT + 8;
                        button2 = dialogListener.BTN_NEXT + 9;
                        button3 = dialogListener.BTN_CANCEL;
                        break;

                    case dialogListener.adsMB_OK:
                        msgBox.setCenterButton(strOK, dlgListener);
                        msgBox.setCancelable(false);
                        button2 = dialogListener.BTN_OK;
                        break;

                    case dialogListener.adsMB_Cancel:
                        msgBox.setCenterButton(strCancel, dlgListener);
                        msgBox.setCancelable(false);
                        button2 = dialogListener.BTN_CANCEL;
                        break;

                    case dialogListener.adsMB_OKCancel:
                        msgBox.setLeftRightButton(strOK, strCancel, dlgListener);
                        button1 = dialogListener.BTN_OK;
                        button3 = dialogListener.BTN_CANCEL;
                        msgBox.setCancelable(false);
                        break;

                    case dialogListener.adsMB_YesNoCancel:
                        msgBox.setLeftCenterRightButton(strYes, strNo, strCancel, dlgListener);
                        msgBox.setCancelable(false);
                        // Yes answers 3, No answers 4 (BTN_CANCEL 2 + 2), and Cancel answers 2.
                        button1 = 3;
                        button2 = dialogListener.BTN_CANCEL + 2;
                        button3 = dialogListener.BTN_CANCEL;
                        break;

                    case dialogListener.adsMB_YesNo:
                        msgBox.setLeftRightButton(strYes, strNo, dlgListener);
                        msgBox.setCancelable(false);
                        button1 = 3;
                        button3 = dialogListener.BTN_CANCEL + 2;
                        break;

                    case dialogListener.adsMB_RetryCancel:
                        msgBox.setLeftRightButton(strRetry, strCancel, dlgListener);
                        msgBox.setCancelable(false);
                        // Retry answers 5 and Cancel answers 2; the AbortRetryIgnore and
                        // IgnoreAbort layouts below reuse 7 for Abort, 5 for Retry and 6 for
                        // Ignore.
                        button1 = 5;
                        button3 = dialogListener.BTN_CANCEL;
                        break;

                    case dialogListener.adsMB_AbortRetryIgnore:
                        msgBox.setLeftCenterRightButton(strAbort, strRetry, strIgnore, dlgListener);
                        msgBox.setCancelable(false);
                        button1 = 7;
                        button2 = 5;
                        button3 = 6;
                        break;

                    case dialogListener.adsMB_IgnoreAbort:
                        msgBox.setLeftRightButton(strIgnore, strAbort, dlgListener);
                        msgBox.setCancelable(false);
                        button1 = 6;
                        button3 = 7;
                        break;

                    case dialogListener.adsMB_OK_Return:
                        msgBox.setLeftRightButton(strYes, strNo, dlgListener);
                        msgBox.setCancelable(false);
                        // This layout shows Yes/No labels but answers 1 and 11.
                        button1 = 1;
                        button3 = 11;
                        break;

                    default:
                        break;
                }

                break;
        }

        return true;
    }

    /**
     * Fields are set to null so later calls skip boxes that are already dismissed.
     */
    private void CancelMessage() {
        if (msgBox != null) {
            msgBox.dismiss();
            msgBox = null;
        }
        if (msgEnterDiagnose != null) {
            msgEnterDiagnose.dismiss();
            msgEnterDiagnose = null;
        }
    }

    /**
     * Every matching broadcast goes to whichever state is current when it arrives.
     */
    private BroadcastReceiver diagReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            controllerState.receiveBroadcast(intent);
        }
    };

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.SoldeLor.nl100.DiagnoseService.RECEIVER");
        // On Android 13 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of
        // this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(diagReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(diagReceiver, filter);
        }

    }



    /**
     * Reads the vehicle interface's response away from the main thread and answers the framework
     * exactly once, with the final result.
     */
    class CommECUThread extends Thread {
        public void run() {
            // Read until the response belongs to the packet that was sent
            while (true) {
                if (realRun())
                    break;
            }

            resultToDiagnose(result);

        }

        /**
         * A positive read is copied out of the shared buffer. It is accepted only when its byte 6
         * equals byte 6 of the packet sent; otherwise the loop reads again. For example, with 0x12
         * sent and 0x11 received, another read follows. A read of zero or less ends the loop.
         */
        boolean realRun() {
            if (Config.LINK_TYPE == 1)
                mSendAndReceive.WriteToECU();
            int readLen = mSendAndReceive.ReadForResult();
            LogUtil.i("blueTag", "Read from ECU length " + readLen);
            if (readLen > 0) {
                byte[] temp = new byte[readLen];
                System.arraycopy(ReadByteDataStream.buffer, 0, temp, 0, readLen);
                result = temp;
                if (result[6] != ReadByteDataStream.writeToECU[6])
                    return false;
                else
                    return true;
            }
            // An empty read is reported to the framework as the single byte {0}.
            byte[] b = new byte[]{0};
            result = new byte[1];
            System.arraycopy(b, 0, result, 0, 1);
            return true;
        }

    }
}
