/*
 * Acts as the controller's starting state: it turns diagnostic JSON messages and UI broadcasts
 * into screen changes and byte replies. handleMessage sends OBD sessions (Dia_Type 3) to the OBD
 * unit first, then passes the message's JSONObject to parse, which dispatches on Key_function.
 * Codes 0 and 140 open the menu or picture screen and switch the controller to a new MenuState.
 * Code 50 opens the ECU info screen and keeps this state. Code 254 sends a fixed reply and exits.
 * Code 255 builds a JSON block of session settings and returns it through resultToDiagnose. The
 * static diagnosePath is shared by every instance and is rewritten on each 255 request.
 */
package com.SoldeLor.nl100.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.command.linklayer.BasicDiagnosticUnitObd;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.entity.EcuInfo;
import com.SoldeLor.nl100.entity.EntityPicture;
import com.SoldeLor.nl100.entity.MenuWare;
import com.SoldeLor.nl100.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own apart from the controller it was built with, so a new instance can
 * replace an old one at any time.
 */
public class OriginalState implements ControllerState {
    /**
     * Action string reported by getCurrentState for this state.
     */
    private static final String STATE = "com.SoldeLor.nl100.DefaultActivity.RECEIVER";
    private static final String TAG = OriginalState.class.getSimpleName();
    private final Controller controller;
    /**
     * Static, so the last path built by any instance stays visible to all of them; only the 255
     * branch of parse assigns it.
     */
    private static String diagnosePath;

    public OriginalState(Controller controller) {
        this.controller = controller;
    }

    /**
     * A message the OBD unit does not consume must carry a JSONObject in msg.obj, or the cast
     * throws ClassCastException. parse returns false in every branch, so this returns true only
     * when the OBD unit handled the message.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // An OBD-II session (Dia_Type 3) has no menu: its screens and ECU lists go to the OBD unit.
        if (FlApplication.Dia_Type == 3 && BasicDiagnosticUnitObd.GetInstance().handleMessage(controller, msg)) {
            return true;
        }
        return parse((JSONObject) msg.obj);
    }

    @Override
    public boolean receiveBroadcast(Intent intent) {
        Bundle bundle = intent.getExtras();
        int from = bundle.getInt("where_are_you_from", 0);
        switch (from) {
            // Builds an eight-byte reply whose last three bytes stay zero. For example, item 'a'
            // gives {0x00, 0x06, 10, -128, 'a', 0, 0, 0}, while item 'c' replaces the first three
            // bytes and gives {-2, 1, -16, -128, 'c', 0, 0, 0}.
            case 50: {
                byte item = bundle.getByte("ITEM");

                byte[] rtValue = new byte[8];
                rtValue[0] = 0x00;
                rtValue[1] = 0x06;
                rtValue[2] = 10;
                rtValue[3] = -128;
                rtValue[4] = item;
                if (item == 'c') {
                    rtValue[0] = -2;
                    rtValue[1] = 1;
                    rtValue[2] = -16;
                }
                controller.resultToDiagnose(rtValue);
                // After replying, the controller is stopped and both type flags go back to 0, so a
                // later message is no longer sent to the OBD unit by the Dia_Type 3 check in
                // handleMessage.
                controller.stopSelf();
                FlApplication.Dia_Type = 0;
                RunEnvironmentSetting.OBDIITYPE = 0;
                break;
            }
            // Only logged; no reply is sent and the screen does not change.
            case 1001: {
                LogUtil.i("OriginalState：启动诊断V_REQUEST_START_DIAGNOSE");
                break;
            }
            case 1003: {
                LogUtil.d("OriginalState：退出诊断V_REQUEST_EXIT_DIAGNOSE");
                // Returns to the main screen with no payload.
                controller.changeActivity("com.SoldeLor.nl100.activity.MainActivity.NexzGOOGLE", null);
                break;
            }
        }
        return false;
    }

    /**
     * If Key_function is missing, function keeps -2, which matches no case, so the message is
     * ignored. Any other unknown code is ignored the same way.
     */
    private boolean parse(JSONObject json) {
        if (json.length() < 0) {
            return false;
        }
        int function = -2;
        try {
            function = json.getInt("Key_function");
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        switch (function) {
            case 0: {
                sendMenuInfo(json);
                break;
            }
            case 50: {
                sendSystemInfo(json);
                break;
            }
            case 254: {
                LogUtil.i("OriginalState：退出诊断GUI_DIAGNOSE_EXIT");
                // Fixed eight-byte reply whose last byte is zero, then the service stops.
                controller.resultToDiagnose(new byte[]{
                        'T', 'D', 'I', 'n', 't', 'e', 'l', 0
                });
                // The reply is sent before exitDiagnose, so it goes out while the session is still
                // open.
                controller.exitDiagnose();
                break;
            }
            case 140: {
                sendPictureInfo(json);
                break;
            }
            case 255: {
                // Each put below has its own try block, so one key that fails does not stop the
                // keys after it from being added.
                JSONObject object = new JSONObject();

                if (FlApplication.Dia_Type == 5) {
                    // Dia_Type 5 selects the Coverage folder; every other type uses SCAN.
                    diagnosePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_COVERAGE) + "/" + RunEnvironmentSetting.diagnoseVehicleName;
                } else {
                    diagnosePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN) + "/" + RunEnvironmentSetting.diagnoseVehicleName;
                }
                LogUtil.it("UIblack", diagnosePath);
                // The language (ROOT_LANGUAGE) is also sent as Key_language. For example, "EN" gives
                // ".../Data_EN.bin".
                File dataFile = new File(diagnosePath + "/Data_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".bin");
                // true only when the data file exists and starts with 0xFF
                boolean decryptionFlag = false;
                // Only the first byte is read. read() returns -1 on an empty file, so an empty
                // file leaves the flag false, as a missing or unreadable file does.
                if (dataFile.exists()) {
                    try {
                        FileInputStream inputStream = new FileInputStream(dataFile);
                        if (inputStream.read() == 0XFF) {
                            decryptionFlag = true;
                        } else {
                            decryptionFlag = false;
                        }
                        try {
                            inputStream.close();
                        } catch (Exception fe) {
                            // a failed close does not change the result
                        }
                    } catch (Exception fe) {
                        decryptionFlag = false;
                    }
                } else {
                    decryptionFlag = false;
                }
                try {
                    if (decryptionFlag) {
                        // For a flagged file the diagnose path points to a "tmp" folder under the
                        // app's private files directory instead of the vehicle folder.
                        object.put("Key_diagnosepath", FlApplication.sInstance.getFilesDir().getAbsolutePath() + "/tmp");
                    } else {
                        object.put("Key_diagnosepath", diagnosePath);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    object.put("Key_checkApp", "Go");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    object.put("Key_workDir", AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DIAGNOSIS));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    object.put("Key_vehicleDisName", RunEnvironmentSetting.vehicleNameReality);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    object.put("Key_vehicleName", RunEnvironmentSetting.vehicleName);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    object.put("Key_brandID", RunEnvironmentSetting.brandID);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                String langFolder = AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE);
                try {
                    object.put("Key_language", langFolder);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                boolean isDemo = RunEnvironmentSetting.isbDemo;
                try {
                    object.put("Key_demo", isDemo);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // Commas become dots, so "1,02" is sent as "1.02".
                String diagnoseVersion = RunEnvironmentSetting.downCarVersion.replace(",", ".");
                LogUtil.it(TAG, "diagVersion: " + diagnoseVersion);
                try {
                    object.put("Key_diagResVer", diagnoseVersion);// ECU诊断文件版本号
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    object.put("Key_baseSOLibVer", RunEnvironmentSetting.baseSOLibVer);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    object.put("Key_OBDType", RunEnvironmentSetting.OBDIITYPE);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    object.put("Key_DiagnosesType", RunEnvironmentSetting.DIAGNOSES_TYPE);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    object.put("Key_LinkMode", Config.LINK_TYPE);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    // Always sent as 0, whatever the vehicle is.
                    object.put("Key_VhicleType", 0);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    object.put("Key_VhicleRootId", RunEnvironmentSetting.vehicleRootId);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    object.put("Key_productType", Config.getProductType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    object.put("Key_DiagCodeFlag", RunEnvironmentSetting.DiagnoseCodeFlag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // getBytes() with no argument uses the platform's default charset.
                byte[] sendContent = object.toString().getBytes();
                LogUtil.it("GoodMan", "EveryTime are coming!!");
                controller.resultToDiagnose(sendContent);
                break;
            }
        }
        return false;
    }

    /**
     * Pairs names with menu entries up to the shorter array; for example, 3 names and 2 entries
     * give 2 pairs. If a lookup throws, the rest of the block is skipped, but the screen still
     * opens with whatever was filled in.
     */
    private void sendPictureInfo(JSONObject json) {
        EntityPicture entityPicture = new EntityPicture();
        try {
            JSONArray jsonArrayPicture = json.getJSONArray("Key_PictureFileName");
            JSONArray jsonArrayPictureContent = json.getJSONArray("Key_menucontent");
            int endIndex;
            if (jsonArrayPicture.length() > jsonArrayPictureContent.length()) {
                endIndex = jsonArrayPictureContent.length();
            } else {
                endIndex = jsonArrayPicture.length();
            }
            for (int i = 0; i < endIndex; i++) {
                entityPicture.listPictureName.add(jsonArrayPicture.getString(i));
                entityPicture.listMenuContent.add(jsonArrayPictureContent.getString(i));
            }
            entityPicture.title = json.getString("Key_PictureTitle");
            // The static copy holds the entity's toString() form, set before the activity changes.
            EntityPicture.STRENTITYPICTURE = entityPicture.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each screen passes its own code here: 0 for the menu, 4 for system info and 16 for
        // pictures.
        RunEnvironmentSetting.ResetOtherActivity(16);
        controller.changeActivity("com.SoldeLor.nl100.activity.DisplayPictureActivity.NexzGOOGLE", entityPicture);
        // The switch to MenuState comes after the activity change, so later messages go to the
        // menu state.
        controller.changeState(new MenuState(controller));
    }

    @Override
    public String getCurrentState() {
        return STATE;
    }

    /**
     * Builds an interleaved name/value array twice as long as the name list. For example, names
     * [A, B] with values [1, 2] give [A, 1, B, 2]. Unlike the menu and picture paths, the
     * controller stays in this state.
     */
    private void sendSystemInfo(JSONObject json) {
        int nameCount;
        RunEnvironmentSetting.ResetOtherActivity(4);
        EcuInfo ecuInfo = new EcuInfo();
        JSONArray jsonArrayName = null;
        JSONArray jsonArrayValue = null;
        try {
            jsonArrayName = json.getJSONArray("systeminfoname");
            nameCount = jsonArrayName.length();
        } catch (JSONException e) {
            e.printStackTrace();
            nameCount = 0;
        }
        try {
            jsonArrayValue = json.getJSONArray("systeminfovalue");
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing value array leaves the values unset, as a short one leaves its last ones.
            jsonArrayValue = new JSONArray();
        }
        // A missing name array gives nameCount 0, so the screen opens with an empty list and the
        // null jsonArrayName is never read.
        String[] contents = new String[nameCount * 2];
        // If Key_strtitle is missing, the title stays null.
        String title = null;
        try {
            title = json.getString("Key_strtitle");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int k = 0;
        for (int i = 0; i < nameCount; i++) {
            try {
                // The index k++ is evaluated before the right-hand side, so a getString that
                // throws still moves k on. Each name and value therefore stays at positions 2i and
                // 2i+1, and a failed slot is left null.
                contents[k++] = jsonArrayName.getString(i);
                contents[k++] = jsonArrayValue.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ecuInfo.title = title;
        ecuInfo.contents = contents;


        controller.changeActivity("com.SoldeLor.nl100.activity.ECUInfoActivity.NexzGOOGLE", ecuInfo);
    }

    /**
     * Unlike sendSystemInfo, a missing Key_strtitle leaves an empty title here, not null.
     */
    private void sendMenuInfo(JSONObject json) {
        MenuWare menuware = new MenuWare();
        RunEnvironmentSetting.ResetOtherActivity(0);
        JSONArray jsonArray = null;
        try {
            jsonArray = json.getJSONArray("Key_menucontent");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // menuCount sets both menuNumbers and the contents length, so the two always match. A
        // missing content array gives an empty menu.
        int menuCount = jsonArray == null ? 0 : jsonArray.length();
        menuware.menuNumbers = menuCount;
        String[] contents = new String[menuCount];
        String title = new String();

        try {
            title = json.getString("Key_strtitle");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < menuCount; i++) {
            try {
                // A failed lookup leaves that slot null while the remaining entries are still
                // read.
                contents[i] = jsonArray.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        menuware.title = title;
        menuware.contents = contents;
        // Both static MenuWare fields are set before the activity changes; isFirstMenu marks this
        // menu as the first one of the session.
        MenuWare.menuFlag = menuware.toString();
        MenuWare.isFirstMenu = true;
        controller.changeActivity("com.SoldeLor.nl100.activity.MenuActivity.NexzGOOGLE", menuware);
        controller.changeState(new MenuState(controller));
    }
}
