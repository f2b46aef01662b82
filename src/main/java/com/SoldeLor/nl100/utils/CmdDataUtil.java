package com.SoldeLor.nl100.utils;

import android.content.Context;

/**
 * Command-data helper of the home screen (created there; it holds the screen's context).
 */
public class CmdDataUtil {
    private final Context context;

    public CmdDataUtil(Context context) {
        this.context = context;
    }
}
