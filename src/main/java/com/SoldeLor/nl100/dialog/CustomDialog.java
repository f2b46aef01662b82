/*
 * Builds a dialog with no title from dialog_common and keeps its views in fields, which the
 * setters fill before or after show(). Every button setter goes through setButton, so a button's
 * text, listener and visibility always change together. One listener can serve several buttons and
 * tell them apart by view id.
 */
package com.SoldeLor.nl100.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.SoldeLor.nl100.R;

/**
 * The app's message box: a title, a text and up to three buttons (left, center, right). The
 * buttons carry the ids btn_common_dialog_double_left/_conter/_right, which shared listeners
 * switch on. A button shows only once it is given a text; the caller dismisses the box.
 */
public class CustomDialog extends Dialog {
    protected TextView titleTv;
    /**
     * Public, unlike the other views, so callers can style or reach the hint view directly.
     */
    public TextView hintTv;
    protected ProgressBar progressBar;
    protected Button leftBtn;
    protected Button centerBtn;
    protected Button rightBtn;

    public CustomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);
        titleTv = findViewById(R.id.tv_common_dialog_title);
        hintTv = findViewById(R.id.tv_common_dialog_hint);
        progressBar = findViewById(R.id.pb_common_dialog);
        leftBtn = findViewById(R.id.btn_common_dialog_double_left);
        centerBtn = findViewById(R.id.btn_common_dialog_double_conter);
        rightBtn = findViewById(R.id.btn_common_dialog_double_right);
    }

    /**
     * Only this setter makes the title visible. A box whose title is never set keeps the title
     * view's layout visibility.
     */
    public void setTitleName(String title) {
        titleTv.setText(title);
        titleTv.setVisibility(View.VISIBLE);
    }

    public void setHintText(String text) {
        hintTv.setText(text);
    }

    public void setHintText(int resId) {
        hintTv.setText(resId);
    }

    /**
     * Shows the progress bar. No method here hides it again.
     */
    public void showProcessAnim() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the center button as a View so a caller can, for example, disable or hide it after
     * setting it up.
     */
    public View getDoubleCenterBtn() {
        return centerBtn;
    }

    /**
     * Calling this again on the same button replaces its text and listener. It never hides the
     * button.
     */
    private void setButton(Button button, CharSequence text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * The resource id is resolved through the dialog's own context, so the text follows that
     * context's locale.
     */
    public void setLeftButton(int resId, View.OnClickListener listener) {
        setButton(leftBtn, getContext().getString(resId), listener);
    }

    public void setRightButton(int resId, View.OnClickListener listener) {
        setButton(rightBtn, getContext().getString(resId), listener);
    }

    public void setCenterButton(int resId, View.OnClickListener listener) {
        setButton(centerBtn, getContext().getString(resId), listener);
    }

    public void setCenterButton(String text, View.OnClickListener listener) {
        setButton(centerBtn, text, listener);
    }

    /**
     * One listener for both buttons: it must switch on v.getId() to know which one was pressed.
     */
    public void setLeftRightButton(String left, String right, View.OnClickListener listener) {
        setButton(leftBtn, left, listener);
        setButton(rightBtn, right, listener);
    }

    /**
     * All three buttons share the listener and are told apart by their btn_common_dialog_double_*
     * ids.
     */
    public void setLeftCenterRightButton(String left, String center, String right, View.OnClickListener listener) {
        setButton(leftBtn, left, listener);
        setButton(centerBtn, center, listener);
        setButton(rightBtn, right, listener);
    }
}
