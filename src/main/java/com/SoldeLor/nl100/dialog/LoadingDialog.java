package com.SoldeLor.nl100.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.SoldeLor.nl100.R;

/**
 * Busy spinner shown while a request or a long task runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
    }
}
