/*
 * Shows a WebView in one of two modes chosen by the UI_TYPE extra. TYPE_DTC, the default, runs a
 * web search for the trouble code, using the engine picked by CommCache.getQueryType. TYPE_REPORT
 * shows a local report file through a FileProvider content URI and adds a share button. Two
 * callbacks bracket every page load with the base class's loading dialog. The WebViewClient shows
 * it on start and hides it on finish or error, and the WebChromeClient also hides it at 100
 * percent progress. An SSL error asks the user whether to continue.
 */
package com.SoldeLor.nl100.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.SoldeLor.nl100.DiagnoseInter;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.config.CommCache;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.utils.ShareUtil;

import java.io.File;

public class DTCNetWorkActivity extends BaseActivity implements DiagnoseInter {
    WebView mContentWv;
    private String dtcID;
    private String dtcVehicle;
    private String htmlPath;

    /**
     * Intent extra keys read by this activity; REPORT_PATH holds an absolute file path, and the
     * DTC keys hold the code and vehicle strings.
     */
    public static String REPORT_PATH = "report_path";
    public static String UI_TYPE = "ui_type";
    public static String DTC_HTML_ID = "dtc_html_id";
    public static String DTC_HTML_VEHICLE = "dtc_html_vehicle";

    /**
     * Values of the UI_TYPE extra; a missing extra is treated as TYPE_DTC.
     */
    public static int TYPE_DTC = 0;
    public static int TYPE_REPORT = 1;

    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_dtc_web);
        mContentWv = findViewById(R.id.web_dia_content);
        initWebView();
        mTitle.tvTitle.setText(RunEnvironmentSetting.menuTitle);
        int type = getIntent().getIntExtra(UI_TYPE, TYPE_DTC);
        if (type == TYPE_DTC) {
            initData();
            // Query type 0 selects the first search engine and any other value the second. The
            // code is appended by string concatenation, so a missing DTC_HTML_ID extra yields the
            // text "null" in the query.
            if (CommCache.getQueryType(DTCNetWorkActivity.this) == 0) {
                htmlPath = "https://www.google.com/search?q=trouble code " + dtcID;
            } else {
                htmlPath = "https://www.baidu.com/s?wd=故障码" + dtcID;
            }
            mContentWv.loadUrl(htmlPath);
        } else if (type == TYPE_REPORT) {
            filePath = getIntent().getStringExtra(REPORT_PATH);
            // filePath is also used unchanged by the share button, while the page itself is loaded
            // from the content URI below.
            htmlPath = "file://" + filePath;
            findViewById(R.id.ll_share).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareUtil.shareReport(DTCNetWorkActivity.this, filePath);
                }
            });
            // The report is loaded only when the path is non-empty and the file exists; otherwise
            // the WebView stays blank. The authority passed to getUriForFile must match a
            // FileProvider the app declares, or the call throws.
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    Uri contentUri = FileProvider.getUriForFile(this, "com.hanzhi.das.n100.fileprovider", file);
                    mContentWv.loadUrl(contentUri.toString());
                }
            }
        }
    }

    private void initData() {
        dtcID = getIntent().getStringExtra(DTC_HTML_ID);
        dtcVehicle = getIntent().getStringExtra(DTC_HTML_VEHICLE);
    }

    private void initWebView() {
        WebSettings webSettings = mContentWv.getSettings();
        webSettings.setBuiltInZoomControls(true);// 可以缩放
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        // JavaScript is enabled for both modes, so it also runs on search result pages.
        webSettings.setJavaScriptEnabled(true);
        mContentWv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                final CustomDialog dialog = new CustomDialog(DTCNetWorkActivity.this);
                dialog.show();
                dialog.setHintText(getString(R.string.notification_error_ssl_cert_invalid));
                dialog.setLeftButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        handler.cancel();
                    }
                });
                dialog.setRightButton(R.string.continue1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.proceed();
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissDialog();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                dismissDialog();
            }
        });
        mContentWv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    dismissDialog();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Any pending load is stopped before going back, so its callbacks do not reopen the
        // dialog; history navigation is tried before the activity closes.
        dismissDialog();
        mContentWv.stopLoading();
        if (mContentWv.canGoBack()) {
            mContentWv.goBack();
        } else {
            // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
            // one, so onDestroy resumes them.
            mContentWv.pauseTimers();
            super.onBackPressed();
        }
    }

    /**
     * The window content is removed first to detach the WebView. Then the global JavaScript timers
     * are resumed and the WebView is destroyed, and the WebView must not be used after destroy.
     */
    @Override
    protected void onDestroy() {
        ((ViewGroup)getWindow().getDecorView()).removeAllViews();
        mContentWv.resumeTimers();
        mContentWv.destroy();
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The shared context is pointed back at this activity whenever it returns to the
        // foreground.
        RunEnvironmentSetting.mContext = this;
    }
}
