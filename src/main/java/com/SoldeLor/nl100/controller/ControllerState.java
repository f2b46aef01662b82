package com.SoldeLor.nl100.controller;

import android.content.Intent;
import android.os.Message;

/**
 * A state of the diagnosis controller: it turns engine messages into screens and screen
 * broadcasts into replies to the engine.
 */
public interface ControllerState {
    /** msg.obj is the engine's JSONObject. */
    boolean handleMessage(Message msg);

    /** Every broadcast to com.SoldeLor.nl100.DiagnoseService.RECEIVER. */
    boolean receiveBroadcast(Intent intent);

    String getCurrentState();
}
