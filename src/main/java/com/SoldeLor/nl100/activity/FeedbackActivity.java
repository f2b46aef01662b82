/*
 * Collects a feedback report and uploads it as one multipart request. The report holds a problem
 * description, the vehicles chosen in ChooseCarActivity1 with their log directories and versions,
 * and images picked from the gallery. A picked image is resolved from its Uri to a file path,
 * compressed into the user-data directory and shown as a removable thumbnail. The vehicle result
 * fills mCars, mLogPath, appName and logVersion, which feedback() later reads, and a report can
 * only be sent once a vehicle is chosen. After a 200 reply the uploaded files and log directories
 * are deleted and the screen closes; on start, a background thread trims each log subdirectory to
 * its three newest files.
 */
package com.SoldeLor.nl100.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.net.HttpCallBack;
import com.SoldeLor.nl100.net.HttpClient;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.net.response.BaseResponse;
import com.SoldeLor.nl100.utils.CommUtils;
import com.SoldeLor.nl100.utils.FileUtils;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.PermissionUtils;
import com.SoldeLor.nl100.utils.PictureUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.StringUtils;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private ImageView idIvFeeIco;

    private EditText mEtContent;
    private LinearLayout mLlImage;
    private TextView mTvName;
    /**
     * Used only to defer thumbnail refreshes after an image is added.
     */
    private Handler mHandler;
    /**
     * Paths of compressed copies of picked images, in the order added; thumbnail positions index
     * into this list.
     */
    private List<String> mImgPaths;
    /**
     * Raw vehicle result, read as pairs: even indices are display names and odd indices the
     * matching app names.
     */
    private List<String> mCars;
    /**
     * App names of the chosen vehicles joined with " / "; it stays empty until a vehicle is
     * chosen, and feedback() then sends a placeholder brand instead.
     */
    private String appName = "";
    /**
     * Log directories of the chosen vehicles; feedback() removes duplicates from it and uploads
     * the entries of each directory.
     */
    private List<String> mLogPath;
    /**
     * Versions of the chosen vehicles joined with ", ", sent as softwareVersion.
     */
    private String logVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isMainActivity = false;
        setContentView(R.layout.activity_feedback);
        mHandler = new Handler();
        initView();
        // Runs after the views exist; it returns at once without storage permission and otherwise
        // does its work off the main thread.
        deleteOldLogFiles();
    }

    private void initView() {
        mTitle.tvTitle.setText(R.string.feedback);
        mTvName = findViewById(R.id.tv_name_feedback);
        mEtContent = findViewById(R.id.et_content_feedback);
        mLlImage = findViewById(R.id.ll_add_image_feedback);
        idIvFeeIco = findViewById(R.id.id_iv_fee_ico);
        idIvFeeIco.setOnClickListener(this);
        idIvFeeIco.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        findViewById(R.id.iv_commit_feedback).setOnClickListener(this);
        findViewById(R.id.ll_name_feedback).setOnClickListener(this);
        mImgPaths = new ArrayList<>();
        mCars = new ArrayList<>();
        mLogPath = new ArrayList<>();
        showImage();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_iv_fee_ico:
                // The gallery opens only when the storage check passes; the picked Uri comes back
                // in onActivityResult under request code 1.
                if (PermissionUtils.checkStoragePermission(this)) {
                    Intent intent = new Intent("android.intent.action.PICK",
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");//选择图片
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.iv_commit_feedback:
                feedback();
                break;
            case R.id.ll_name_feedback:
                // Request code 2 returns the car, path and version lists handled in
                // onActivityResult.
                startActivityForResult(new Intent(this, ChooseCarActivity1.class), 2);
                break;

        }
    }

    private void feedback() {
        String content = mEtContent.getText().toString();
        String brand = mTvName.getText().toString();
        // mTvName is only filled from the vehicle chooser's result, so this blocks submission
        // until a vehicle is chosen; an empty description is still allowed.
        if (TextUtils.isEmpty(brand)) {
            ToastUtil.showToast(this, getString(R.string.brand_cannot_be_empty));
            return;
        }
        showDialog();
        HashMap<String, RequestBody> params = new HashMap();//文件外的请求参数
        params.put("problemDescription", RequestBody.create(MediaType.parse("text/plain"), content));
        // With no vehicle the brand part carries a fixed placeholder; otherwise it is the joined
        // app names, such as "x_app / y_app".
        if (appName.isEmpty()) {
            params.put("brand", RequestBody.create(MediaType.parse("text/plain"), "未选择"));
        } else {
            params.put("brand", RequestBody.create(MediaType.parse("text/plain"), appName));
        }
        params.put("feedbacktype", RequestBody.create(MediaType.parse("text/plain"), appName));
        params.put("email", RequestBody.create(MediaType.parse("text/plain"), PreferencesUtil.getAccountPreferences(this)));
        params.put("clientVersion", RequestBody.create(MediaType.parse("text/plain"), CommUtils.getVersionName(this)));
        params.put("serialNumber", RequestBody.create(MediaType.parse("text/plain"), PreferencesUtil.getSerPreferences(this)));
        params.put("softwareLanguage", RequestBody.create(MediaType.parse("text/plain"), AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE)));
        params.put("operatingSystem", RequestBody.create(MediaType.parse("text/plain"), "Android"));
        params.put("feedbackWay", RequestBody.create(MediaType.parse("text/plain"), "1"));

        params.put("softwareVersion", RequestBody.create(MediaType.parse("text/plain"), logVersion));

        HttpClient client = new HttpClient.Builder().setUrl(SdkConstants.URL_FEEDBACK).create();
        List<File> files = new ArrayList<>();
        // Images come first, and any picked path whose file no longer exists is skipped.
        for (String img : mImgPaths) {
            File file = new File(img);
            if (file.exists())
                files.add(file);
        }
        // Removes duplicate directories in place and keeps the first occurrence; j runs downward
        // so a removal never shifts an index still to be checked. Example: [a, b, a, c, b] becomes
        // [a, b, c], because i=0 drops the second a and i=1 drops the trailing b.
        for (int i = 0; i < mLogPath.size() - 1; i++) {
            for (int j = mLogPath.size() - 1; j > i; j--) {
                if (mLogPath.get(j).equals(mLogPath.get(i))) {
                    mLogPath.remove(j);
                }
            }
        }
        for (String path : mLogPath) {
            File file = new File(path);
            if (file.exists()) {
                // Each existing log directory contributes its direct entries, not the directory
                // itself.
                files.addAll(Arrays.asList(file.listFiles()));
                LogUtil.dt("FFLL4", "log file:" + path);
            }
        }
        List<MultipartBody.Part> partList = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            if (file.exists()) {
                RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                String fileName = file.getName();
                // Every file goes under the same field name fileArray[]; commas in the name become
                // hyphens, so "a,b.log" is sent as "a-b.log".
                fileName = fileName.replaceAll(",", "-");
                partList.add(MultipartBody.Part.createFormData("fileArray[]", fileName, fileBody));
                LogUtil.dt("Feedback1 日志文件path：", file.getAbsolutePath());
            }
        }
        client.requestUpload(params, partList);
        client.setHttpListener(new HttpCallBack() {
            @Override
            public void onSuccess(String body) {
                dismissDialog();
                BaseResponse response = new Gson().fromJson(body, BaseResponse.class);
                // On code 200 the uploaded images and log entries are deleted, then each log
                // directory itself, before the screen closes; any other code goes to the shared
                // error prompt and nothing is deleted.
                if (response.getCode() == 200) {
                    for (File file : files) {
                        file.delete();
                    }
                    for (String path : mLogPath) {
                        File file = new File(path);
                        if (file.isDirectory()) {
                            try {
                                FileUtils.DeleteFile(file);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    ToastUtil.showToast(FeedbackActivity.this, getString(R.string.feedback_success));
                    finish();
                } else {
                    StringUtils.getErrorPrompt(FeedbackActivity.this, response.getCode(), response.getMessage());
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                // A transport failure only closes the progress dialog; the inputs and files stay,
                // so the user can submit again.
                dismissDialog();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1000:
                if (grantResults.length > 0) {
                    int selectedPermission = grantResults[0];
                    switch (selectedPermission) {

                    }
                }
                break;
        }
    }

    /**
     * 4.4以上处理的逻辑
     *
     * @param uri
     */
    private String handleImageOnKitKat(Uri uri) {
        // Returns null when no case matches, such as a document Uri from another provider or an
        // unknown scheme, and onActivityResult then ignores the pick.
        String imagePath = null;
        if (DocumentsContract.isDocumentUri(this, uri)) {
            //如果是document类型的Uri，则通过document id 处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Media document ids have the form type:id, so "image:42" yields the selection
                // _id=42 against the external images table.
                String id = docId.split(":")[1];
                String selecion = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selecion);

            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Newer Android gives "raw:<path>" or "msf:<media id>" in place of a download id.
                if (docId.startsWith("raw:")) {
                    // A raw: id already holds the file path after its four-character prefix.
                    imagePath = docId.substring(4);
                } else if (docId.startsWith("msf:")) {
                    imagePath = getImagePath(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            Long.parseLong(docId.substring(4))), null);
                } else {
                    // Any other downloads id is parsed as a number and appended to the public
                    // downloads content Uri.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.valueOf(docId));
                    imagePath = getImagePath(contentUri, null);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            //如果是content类型的uri 则普通方法处理
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            //如果是file类型的uri 则直接获取图片路径
            imagePath = uri.getPath();
        }
        return imagePath;
    }

    /**
     * 获取图片的实际路径
     *
     * @param uri
     * @param selecion
     * @return
     */
    private String getImagePath(Uri uri, String selecion) {
        String path = null;
        // Returns the DATA column of the first row, or null when the query gives no cursor or no
        // rows; the finally block closes the cursor in either case.
        Cursor cursor = getContentResolver().query(uri, null, selecion, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the gallery pick; the chosen image is compressed into the user-data
        // directory and only the path of that copy is kept.
        if (requestCode == 1 && resultCode == RESULT_OK && null != data) {
            String handPath = handleImageOnKitKat(data.getData());
            if (StringUtils.isEmpty(handPath)) {
                return;
            }
            String path = PictureUtil.compressBitmapToFile(handPath, AppFilePath.getPath(AppFilePath.PATH_HUMZOR_USERDATA));
            if (!StringUtils.isEmpty(path)) {
                mImgPaths.add(path);
                // The thumbnail strip is rebuilt 200 ms later on the main thread through mHandler.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showImage();
                    }
                }, 200);
            } else {
                ToastUtil.showToast(this, R.string.add_image_failed);
            }

        } else if (requestCode == 2 && resultCode == RESULT_OK && null != data) {
            ArrayList<String> car = data.getStringArrayListExtra("car");
            ArrayList<String> path = data.getStringArrayListExtra("path");
            ArrayList<String> version = data.getStringArrayListExtra("version");
            // Each result replaces the earlier selection: names, versions, cars and log paths are
            // all reset before they are filled again.
            String carStr = "";
            appName = "";
            logVersion = "";
            mCars.clear();
            mCars.addAll(car);
            mLogPath.clear();
            mLogPath.addAll(path);
            LogUtil.dt("FFLL4", "mLogPath:" + mLogPath);
            // Reads mCars two at a time. Example: [X, x_app, Y, y_app] builds " / X / Y" and " /
            // x_app / y_app", which are trimmed below to "X / Y" and "x_app / y_app".
            for (int i = 0; i < mCars.size(); i += 2) {
                carStr += " / " + mCars.get(i);
                appName += " / " + mCars.get(i + 1);
            }
            // Joins versions with ", ", so [1.0, 2.1] gives "1.0, 2.1"; an empty list leaves
            // logVersion empty.
            for (int i = 0; i < version.size(); i++) {
                if (i == 0) {
                    logVersion += version.get(i);
                } else {
                    logVersion += ", " + version.get(i);
                }
            }
            LogUtil.dt("dong", "logVersion: " + logVersion);
            // Strips the leading " / " (three characters) from both strings; carStr and appName
            // are built in step, so checking one of them is enough.
            if (carStr.length() > 0) {
                carStr = carStr.substring(3);
                appName = appName.substring(3);
            }
            mTvName.setText(carStr);
        }
    }

    /**
     * Rebuilds every thumbnail from mImgPaths as a 200×140 px view with a 20 px end margin, loaded
     * by Glide. A long press asks for confirmation, then removes that index and rebuilds the
     * strip, so the captured positions match the shortened list.
     */
    private void showImage() {
        mLlImage.removeAllViews();
        for (int i = 0; i < mImgPaths.size(); i++) {
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, 140);
            params.setMarginEnd(20);
            imageView.setLayoutParams(params);
            mLlImage.addView(imageView);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(this).load(new File(mImgPaths.get(i))).into(imageView);
            final int position = i;
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CustomDialog dialog = new CustomDialog(FeedbackActivity.this);
                    dialog.show();
                    dialog.setHintText(getString(R.string.whether_delete));
                    dialog.setLeftButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setRightButton(R.string.dialog_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mImgPaths.remove(position);
                            showImage();
                            dialog.dismiss();
                        }
                    });
                    return false;
                }
            });
        }
    }

    /**
     * Keeps only the three most recently modified entries in each subdirectory of the log root and
     * deletes the rest, on a background thread. Nothing happens without storage permission or a
     * stored serial number, and plain files directly in the log root are left alone. Example: a
     * directory with five files is sorted newest first and loses its two oldest.
     */
    private void deleteOldLogFiles() {
        if (!PermissionUtils.hasPermission(this, PermissionUtils.STORAGE)) {
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (TextUtils.isEmpty(PreferencesUtil.getSerPreferences(FeedbackActivity.this))){
                    return;
                }
                File basePath = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_LOG));
                if (!basePath.exists() || !basePath.isDirectory()) {
                    return;
                }
                File[] files = basePath.listFiles();
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    if (file.isDirectory()) {
                        File[] filesinFile = file.listFiles();
                        if (filesinFile != null && filesinFile.length > 3) {
                            Arrays.sort(filesinFile, new Comparator<File>() {
                                @Override
                                public int compare(File o1, File o2) {
                                    return Long.compare(o2.lastModified(), o1.lastModified());
                                }
                            });
                            // The tail is copied into a new list before deleting; in newest-first
                            // order it covers indices 3 onward.
                            for (File f : new ArrayList<File>(Arrays.asList(filesinFile).subList(3, filesinFile.length))) {
                                LogUtil.dt("dong", "成功删除日志文件：" + f.getName());
                                f.delete();
                            }
                        }
                    }
                }
            }
        }).start();
    }
}
