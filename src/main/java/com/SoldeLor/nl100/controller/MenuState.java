package com.SoldeLor.nl100.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.SoldeLor.nl100.activity.MenuActivity;
import com.SoldeLor.nl100.config.ActivityIdentify;
import com.SoldeLor.nl100.config.BroadcastReceiverConstant;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.entity.DTCQuery;
import com.SoldeLor.nl100.entity.DataStream;
import com.SoldeLor.nl100.entity.Entity;
import com.SoldeLor.nl100.entity.Input;
import com.SoldeLor.nl100.entity.MenuWare;
import com.SoldeLor.nl100.entity.MultiSelect;
import com.SoldeLor.nl100.entity.NewTroubleCode;
import com.SoldeLor.nl100.entity.ProgressBar;
import com.SoldeLor.nl100.entity.base.BaseQuickScan;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.MenuListPath;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller state from the first menu on. Engine messages (Key_function) open or update a
 * screen; the screen's answer goes back as one frame {0x00, length, function, key, data...}
 * (16-bit values big-endian), while the engine waits for it:
 * <pre>
 *  0   menu (Key_strtitle, Key_menucontent[])  item {0,13,item}  back {0,11}  exit {0,2}
 *  10  DTC table (DTCQuery fields)             back {10,11}  freeze row {10,13,row}  clear {10,34}
 *  11  DTC list (NewTroubleCode fields)        as 10, with function 11
 *  20  live data (DataStream fields)           next frame {20,0xFF,topItem,itemsInView}
 *                                              button i {20,13,i}  back {20,11}
 *  16  input (Input fields)                    OK {16,1,UTF-8 text}  back {16,2}
 *  15  progress (ProgressBar fields)           go on {15,0xFF}  cancel {15,2}
 *  40  multi-select (MultiSelect fields)       next {40,1,single,singleItem,bitmask...}
 *                                              back {40,11}  exit {40,2}
 *  200 quick scan (BaseQuickScan fields)       {200,key,sysId}, key 0xFF = none
 *  50  ECU info, 140 picture                   back {50|140,11}
 *  254 exit                                    "TDIntel\0", then the service stops
 * </pre>
 */
public class MenuState implements ControllerState {
    private static final String STATE = BroadcastReceiverConstant.RECEIVER_MENU;
    private final Controller controller;
    private final Gson gson = new Gson();
    /** Function code of the screen in front. */
    private int current = 0;
    /** True while the engine waits for a screen's answer. */
    private boolean waiting = true;
    /** A key pressed while the engine was not waiting; it answers the next wait. */
    private byte[] pending;

    public MenuState(Controller controller) {
        this.controller = controller;
    }

    @Override
    public boolean handleMessage(Message msg) {
        JSONObject json = (JSONObject) msg.obj;
        int function = json.optInt("Key_function", -2);
        String text = json.toString();
        switch (function) {
            case 0:
                showMenu(json);
                break;
            case 50:
            case 140:
                // OriginalState builds these screens; 140 would hand over to a new MenuState.
                open(function);
                new OriginalState(controller).handleMessage(msg);
                controller.changeState(this);
                break;
            case 10:
                show(10, ActivityIdentify.ACTIVITY_DTC, gson.fromJson(text, DTCQuery.class), null);
                break;
            case 11:
                open(11);
                controller.changeActivity(ActivityIdentify.ACTIVITY_DTC, gson.fromJson(text, NewTroubleCode.class), (char) 0x01);
                break;
            case 20:
                show(20, ActivityIdentify.ACTIVITY_DATASTREAM, gson.fromJson(text, DataStream.class), BroadcastReceiverConstant.RECEIVER_DS);
                break;
            case 16:
                show(16, ActivityIdentify.ACTIVITY_WIDGET, gson.fromJson(text, Input.class), BroadcastReceiverConstant.RECEIVER_WIDGET);
                break;
            case 15:
                show(15, ActivityIdentify.ACTIVITY_PROGRESS, gson.fromJson(text, ProgressBar.class), BroadcastReceiverConstant.RECEIVER_PROGRESS);
                break;
            case 40:
                show(40, ActivityIdentify.ACTIVITY_MULTISELECT, gson.fromJson(text, MultiSelect.class), null);
                break;
            case 200:
                show(200, ActivityIdentify.ACTIVITY_QUCKSCAN_NEW, gson.fromJson(text, BaseQuickScan.class), BroadcastReceiverConstant.RECEIVER_QUCKSCAN_NEW);
                break;
            case 254:
                controller.resultToDiagnose(new byte[]{'T', 'D', 'I', 'n', 't', 'e', 'l', 0});
                MenuListPath.getInstance().removeMenuPathData();
                controller.exitDiagnose();
                return false;
            default:
                LogUtil.d("MenuState: unknown function " + function);
                return false;
        }
        if (pending != null) {
            controller.resultToDiagnose(pending);
            pending = null;
        } else {
            waiting = true;
        }
        return true;
    }

    /** Closes the other diagnosis screens when a screen of another kind comes up. */
    private void open(int function) {
        if (current != function) {
            RunEnvironmentSetting.ResetOtherActivity(function);
            pending = null;
        }
        current = function;
    }

    /** Updates the open screen by its receiver, or starts it. */
    private void show(int function, String action, Entity entity, String receiver) {
        if (current == function && receiver != null) {
            controller.notifyToUI(receiver, function == 20 ? 2003 : 0, entity);
        } else {
            open(function);
            controller.changeActivity(action, entity);
        }
    }

    private void showMenu(JSONObject json) {
        MenuWare menuware = new MenuWare();
        menuware.title = json.optString("Key_strtitle");
        JSONArray array = json.optJSONArray("Key_menucontent");
        menuware.menuNumbers = array == null ? 0 : array.length();
        menuware.contents = new String[menuware.menuNumbers];
        for (int i = 0; i < menuware.menuNumbers; i++) {
            menuware.contents[i] = array.optString(i);
        }
        MenuWare.isFirstMenu = menuware.toString().equals(MenuWare.menuFlag);
        MenuActivity.setGUIParam(menuware);
        if (current == 0) {
            controller.notifyToUI(BroadcastReceiverConstant.RECEIVER_MENU, 2001, menuware);
        } else {
            open(0);
            Intent intent = new Intent(ActivityIdentify.ACTIVITY_MENU);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("GUIPARAM", menuware);
            controller.startActivity(intent);
        }
    }

    @Override
    public boolean receiveBroadcast(Intent intent) {
        Bundle b = intent.getExtras();
        if (b == null) {
            return false;
        }
        int request = b.getInt("REQUEST", 0);
        switch (b.getInt("where_are_you_from", 0)) {
            case 0:
                if (request == 1002) {
                    answer(frame(0, 13, b.getInt("ITEM")), true);
                } else if (request == 1004) {
                    answer(frame(0, 11), true);
                } else if (request == 1003) {
                    answer(frame(0, 2), true);
                    controller.changeActivity(ActivityIdentify.ACTIVITY_EXITDIAGNOSE_MAIN, null);
                }
                break;
            case 10:
                answer(frame(current, b.getByte("SELECT_BUTTON") & 0xFF, b.getInt("ITEM", 0)), true);
                break;
            case 20:
                if (request == 1012) {
                    answer(frame(20, 0xFF, b.getInt("topItem"), b.getInt("itemsInView")), false);
                } else if (request == 1006) {
                    byte key = b.getByte("SELECT_BUTTON");
                    answer(key == 11 ? frame(20, 11) : frame(20, 13, key), true);
                }
                break;
            case 1014: {
                int key = b.getInt("strKeyValue");
                if (b.getInt("WIDGETTYPE") == 1016) {
                    byte[] input = b.getByteArray("InputResult");
                    answer(key == 1 && input != null ? frame(16, 1, input) : frame(16, 2), true);
                } else {
                    answer(frame(15, key), key != 255);
                }
                break;
            }
            case 40:
                if (request == 1002) {
                    byte[] mask = b.getByteArray("ITEM");
                    byte[] data = new byte[3 + mask.length];
                    int single = b.getInt("SINGLE_ITEM", -1);
                    data[0] = (byte) (b.getBoolean("SINGLE_SELECT") ? 1 : 0);
                    data[1] = (byte) (single >> 8);
                    data[2] = (byte) single;
                    System.arraycopy(mask, 0, data, 3, mask.length);
                    answer(frame(40, 1, data), true);
                } else if (request == 1011 || request == 1003) {
                    answer(frame(40, request == 1011 ? 11 : 2), true);
                }
                break;
            case 200: {
                byte key = b.getByte("strClickKey");
                answer(frame(200, key & 0xFF, b.getInt("strItemSelected")), key != -1);
                break;
            }
            case 4:
            case 16:
                answer(frame(current, 11), true);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Hands a screen's answer to the engine while it waits. A key that comes at another time is
     * kept for the next wait; a repeated poll is dropped.
     */
    private void answer(byte[] frame, boolean key) {
        if (waiting) {
            waiting = false;
            controller.resultToDiagnose(frame);
        } else if (key) {
            pending = frame;
        }
    }

    private static byte[] frame(int function, int key, int... words) {
        byte[] data = new byte[words.length * 2];
        for (int i = 0; i < words.length; i++) {
            data[2 * i] = (byte) (words[i] >> 8);
            data[2 * i + 1] = (byte) words[i];
        }
        return frame(function, key, data);
    }

    private static byte[] frame(int function, int key, byte[] data) {
        byte[] f = new byte[4 + data.length];
        f[1] = (byte) f.length;
        f[2] = (byte) function;
        f[3] = (byte) key;
        System.arraycopy(data, 0, f, 4, data.length);
        return f;
    }

    @Override
    public String getCurrentState() {
        return STATE;
    }
}
