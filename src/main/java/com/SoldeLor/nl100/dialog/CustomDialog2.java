package com.SoldeLor.nl100.dialog;

import android.content.Context;

/**
 * The message box with a title and a hint composed of texts and values, e.g. "New version found
 * V1.2, upgrade?".
 */
public class CustomDialog2 extends CustomDialog {

    public CustomDialog2(Context context) {
        super(context);
    }

    public void setTitleName2(int resId) {
        setTitleName(getContext().getString(resId));
    }

    public void setHintText2(int firstRes, String first, int secondRes, String second) {
        setHintText(getContext().getString(firstRes) + first + getContext().getString(secondRes) + second);
    }
}
