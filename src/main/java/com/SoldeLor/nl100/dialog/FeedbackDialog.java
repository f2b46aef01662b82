/*
 * The constructor shows the screenshot, when a path is given, and routes both buttons to onClick.
 * Submit builds a multipart form from the typed description, the current diagnosis settings and
 * stored account data, adds the screenshot as a file part if it still exists, and posts it through
 * HttpClient. A body code of 200 shows a toast and closes the dialog. Other codes and network
 * failures keep it open, so the user can send again.
 */
package com.SoldeLor.nl100.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.net.HttpCallBack;
import com.SoldeLor.nl100.net.HttpClient;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.net.response.BaseResponse;
import com.SoldeLor.nl100.utils.CommUtils;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.StringUtils;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Feedback from a diagnosis screen: the screenshot taken from the title bar and a description,
 * sent as the feedback page sends it, with the vehicle being diagnosed as the brand.
 */
public class FeedbackDialog extends Dialog implements View.OnClickListener {
    private final String imagePath;
    private final EditText etContent;

    /**
     * imagePath may be null or empty. Then no preview is shown and no file part is sent.
     */
    public FeedbackDialog(Context context, String imagePath) {
        super(context);
        this.imagePath = imagePath;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_feedback);
        etContent = findViewById(R.id.et_feedback_content);
        if (!TextUtils.isEmpty(imagePath)) {
            ((ImageView) findViewById(R.id.iv_feedback_image)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
        }
        findViewById(R.id.btn_feedback_cancel).setOnClickListener(this);
        findViewById(R.id.btn_feedback_submit).setOnClickListener(this);
    }

    /**
     * A null value becomes "", so every form field is always sent, empty when unknown.
     */
    private static RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value == null ? "" : value);
    }

    @Override
    public void onClick(View v) {
        // Only the cancel and submit buttons have this listener, so any other id means submit.
        if (v.getId() == R.id.btn_feedback_cancel) {
            dismiss();
            return;
        }
        // Kept final so the HTTP callback can use it after the click has returned.
        final Context context = getContext();
        HashMap<String, RequestBody> params = new HashMap<>();
        params.put("problemDescription", text(etContent.getText().toString()));
        // brand and feedbacktype both carry the name of the vehicle being diagnosed.
        params.put("brand", text(RunEnvironmentSetting.diagnoseVehicleName));
        params.put("feedbacktype", text(RunEnvironmentSetting.diagnoseVehicleName));
        params.put("email", text(PreferencesUtil.getAccountPreferences(context)));
        params.put("clientVersion", text(CommUtils.getVersionName(context)));
        params.put("serialNumber", text(PreferencesUtil.getSerPreferences(context)));
        params.put("softwareLanguage", text(AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE)));
        params.put("operatingSystem", text("Android"));
        params.put("feedbackWay", text("1"));
        params.put("softwareVersion", text(RunEnvironmentSetting.downCarVersion));
        List<MultipartBody.Part> parts = new ArrayList<>();
        // Checked again at send time because the file may have been removed since the dialog
        // opened. In that case the form goes without an attachment.
        if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
            File file = new File(imagePath);
            // Commas in the file name become hyphens, so "shot,1.png" is sent as "shot-1.png",
            // under the part name fileArray[].
            parts.add(MultipartBody.Part.createFormData("fileArray[]", file.getName().replaceAll(",", "-"),
                    RequestBody.create(MediaType.parse("multipart/form-data"), file)));
        }
        // A new client for each tap, so tapping submit twice sends the feedback twice.
        HttpClient client = new HttpClient.Builder().setUrl(SdkConstants.URL_FEEDBACK).create();
        client.requestUpload(params, parts);
        client.setHttpListener(new HttpCallBack() {
            @Override
            public void onSuccess(String body) {
                BaseResponse response = new Gson().fromJson(body, BaseResponse.class);
                // 200 here is the code inside the JSON body, not the HTTP status.
                if (response.getCode() == 200) {
                    ToastUtil.showToast(context, R.string.feedback_success);
                    dismiss();
                } else {
                    // The server's code and message go to the shared error prompt, and the dialog
                    // stays open with its text.
                    StringUtils.getErrorPrompt(context, response.getCode(), response.getMessage());
                }
            }

            @Override
            public void onFailure(String msg) {
                // The dialog stays open, so the typed description is kept for another try.
                ToastUtil.showToast(context, R.string.network_connection_hint);
            }
        });
    }
}
