/*
 * Loads one diagram image into the dialog's view and attaches a caller-supplied click handler to
 * its button. The constructor inflates the layout and finds both views, so setOkButton can be
 * called any time after that.
 */
package com.SoldeLor.nl100.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.config.AppFilePath;

import java.io.File;

/**
 * Shows the wiring-diagram image of a menu entry, with an OK button.
 */
public class JieXianTuDialog extends Dialog {
    private ImageView imageView;
    private Button okButton;

    public JieXianTuDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_jiexiantu);
        imageView = findViewById(R.id.iv_jiexiantu);
        okButton = findViewById(R.id.btn_jiexiantu_ok);
    }

    /** imagePath is relative to the menu folder (Diagnosis/Menu), or absolute. */
    public void setOkButton(String imagePath, View.OnClickListener listener) {
        File file = new File(imagePath);
        // A relative path is resolved against the menu folder from AppFilePath, and an absolute
        // one is used as given; for example, "a/b.png" becomes that folder plus "/a/b.png".
        if (!file.isAbsolute()) {
            file = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU), imagePath);
        }
        // If the file is missing or cannot be decoded, decodeFile returns null and the view shows
        // no image.
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        okButton.setOnClickListener(listener);
    }
}
