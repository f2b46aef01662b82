/*
 * Shows a vehicle's trouble codes in a list built from the launching intent's "GUIPARAM" extra,
 * which comes in one of two formats chosen by the NEWDIAGNOSEFLAG char extra: a DTCQuery whose
 * flat string array is split into rows of two or three cells, or a NewTroubleCode holding a list
 * of items. User actions are not handled locally. Row clicks, back and clear are packed into a
 * bundle with a SELECT_BUTTON byte and handed to the two-argument sendDataToDiagnose with code 10.
 * A receiver registered in onCreate and removed in onDestroy answers an ANSWER of 2020 by
 * broadcasting REQUEST 1005 to the diagnose service action. The save button writes a report from
 * whichever row list the current format filled.
 */
package com.SoldeLor.nl100.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.SoldeLor.nl100.DiagnoseInter;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.DTCAdapter;
import com.SoldeLor.nl100.adapter.DTCAdapterV2;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.config.StaticClass;
import com.SoldeLor.nl100.entity.DTCQuery;
import com.SoldeLor.nl100.entity.NewTroubleCode;
import com.SoldeLor.nl100.entity.ReadDTC;
import com.SoldeLor.nl100.entity.ReadDTCV2;
import com.SoldeLor.nl100.utils.CreateReportUtil;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.MenuListPath;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.ble.api.DataUtil;

import java.util.ArrayList;
import java.util.List;

public class DTCActivity extends BaseActivity implements View.OnClickListener, DiagnoseInter {
    private final String TAG = DTCActivity.class.getSimpleName();

    ListView mContentLv;
    HorizontalScrollView mHorizontalScrollView;
    TextView mTitleNameTv;
    ImageView mClearIv;
    ImageView mSavePDFIv;
    /**
     * Rows for the DTCQuery format; setContent(DTCQuery) rebuilds this list on each call, and
     * onClick only reads it while param is non-null.
     */
    private List<ReadDTC> datas;
    /**
     * Rows for the NewTroubleCode format; setContent(NewTroubleCode) rebuilds it, and
     * DTCOnItemClickV2 looks up the clicked position here to read its freeze flag.
     */
    private List<ReadDTCV2> datasV2;

    /**
     * initData sets one of param and paramV2 from the intent and nulls the other, so onClick can
     * tell which format is on screen; both stay null if the extra is absent or not of the expected
     * type.
     */
    private DTCQuery param;
    private NewTroubleCode paramV2;
    /**
     * Flat cell array from DTCQuery; cells are read in groups of columns, so with columns 3 the
     * cells at indexes 3, 4 and 5 form the second row.
     */
    private String[] contents = null;
    private int isNewDiagnosisUI;
    private int columns;
    /**
     * When true, rows of the DTCQuery format are clickable and each row is flagged as a
     * freeze-frame entry.
     */
    private boolean isFreeze;
    //消	息	标	志
    private static final byte KEY_ITEM = 13;
    /**
     * KEY_ITEM, KEY_BACK and KEY_CLEAR are the byte values sent as SELECT_BUTTON for a row click,
     * back and clear respectively.
     */
    private static final byte KEY_BACK = 11;
    private static final byte KEY_CLEAR = 34;
    public static final byte KEY_HELP = 35;
    public static final byte KEY_FREEZE = 36;

    /**
     * 数据广播接收器
     */
    private BroadcastReceiver dtcReceiver = new BroadcastReceiver() {
        // Only the action this activity registered for is handled; a missing ANSWER reads as 0
        // from getInt and sends nothing, and only 2020 triggers the REQUEST 1005 reply through the
        // one-argument sendDataToDiagnose.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeLor.nl100.DtcActivity.RECEIVER".equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                int answer = bundle.getInt("ANSWER");
                if (answer == 2020) {
                    Bundle bundles = new Bundle();
                    bundles.putInt("REQUEST", 1005);
                    sendDataToDiagnose(bundles);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered before initData, so replies can arrive as soon as the list is
        // built.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_dtc);
        mContentLv = findViewById(R.id.lv_diagnosis_dtc_content);
        mHorizontalScrollView = findViewById(R.id.hsv_dtc_title);
        mTitleNameTv = findViewById(R.id.tv_diagnosis_dtc_title_name);
        mClearIv = findViewById(R.id.iv_dia_dtc_bottom_clear);
        mSavePDFIv = findViewById(R.id.iv_dia_dtc_bottom_save_pdf);
        mTitle.tvTitle.setText(RunEnvironmentSetting.vehicleNameReality);
        // The shared context is pointed at this activity here and again in onResume, because
        // another screen may have replaced it in between.
        RunEnvironmentSetting.mContext = this;
        registerBroadcastReceiver();
        initData();
        initListener();
        // The title-bar back arrow and the system back key both go through backPressed, which only
        // sends KEY_BACK and does not finish the activity itself.
        mTitle.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backPressed();
            }
        });
    }

    @Override
    protected void onConnected() {
        super.onConnected();
    }

    @Override
    protected void onDisconnect() {
        super.onDisconnect();
        LogUtil.d("LeProxy", "onDisconnectonDisconnect");
    }

    @Override
    protected void onDataAvailable(byte[] data) {
        super.onDataAvailable(data);
        // Incoming device bytes are turned into a hex string and passed, with this activity, to
        // the base class's interrupt handling.
        super.interrupt(DTCActivity.this, DataUtil.byteArrayToHex(data));
    }

    private void initData() {
        Intent intent = getIntent();
        Bundle bundles = intent.getExtras();
        // A missing flag defaults to char 0, which selects the DTCQuery branch; only the value
        // 0x01 selects NewTroubleCode.
        if (intent.getCharExtra(StaticClass.NEWDIAGNOSEFLAG, (char) 0x00) == 0x01) {
            paramV2 = (NewTroubleCode) bundles.getSerializable("GUIPARAM");
            // Clearing the other format's parameter matters when onNewIntent reuses this activity
            // with a different format, since onClick picks which report to save from these fields.
            param = null;
            if (paramV2 != null) {
                if (!TextUtils.isEmpty(paramV2.strtitle)) {
                    setTitlePath(paramV2.strtitle);
                }
                setContent(paramV2);
            }
        } else {
            param = (DTCQuery) bundles.getSerializable("GUIPARAM");
            paramV2 = null;
            if (param != null) {
                if (!TextUtils.isEmpty(param.title)) {
                    setTitlePath(param.title);
                }
                setContent(param);
            }
        }
    }

    private void initListener() {
        mClearIv.setOnClickListener(this);
        mSavePDFIv.setOnClickListener(this);
    }

    private void setTitlePath(String title) {
        // The title is pushed onto the shared menu path before it is displayed.
        MenuListPath.getInstance().addMenu(this, title);
        mTitleNameTv.setText(title);
        // The scroll is posted so it runs after layout has measured the new title, which keeps its
        // right end, the newest part of the path, in view.
        mHorizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                mHorizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Rebuilds the list from a flat array. With col 2, the cells [a, b, c, d] give rows (a, b) and
     * (c, d) with an empty status. With col 3 the third cell is the status. Any other col leaves
     * the list empty. The loops read i + 1 and i + 2, so contents must hold whole rows.
     */
    private void setContent(DTCQuery param) {
        contents = param.contents;
        columns = param.col;
        isFreeze = param.freezeFlag;
        datas = new ArrayList<>();
        if (columns == 2) {// 两个字段
            for (int i = 0; i < contents.length; i += 2) {
                ReadDTC data = new ReadDTC();
                data.bFlagFreezeDTC = isFreeze;
                data.dtcName = contents[i];
                data.dtcDescribe = contents[i + 1];
                data.dtcStatus = "";
                datas.add(data);
            }
        } else if (columns == 3) {// 三个字段
            for (int i = 0; i < contents.length; i += 3) {
                ReadDTC data = new ReadDTC();
                data.bFlagFreezeDTC = isFreeze;
                data.dtcName = contents[i];
                data.dtcDescribe = contents[i + 1];
                data.dtcStatus = contents[i + 2];
                datas.add(data);
            }
        }
        // An empty result does not replace the adapter, so the list keeps whatever it showed
        // before.
        if (!datas.isEmpty()) {
            DTCAdapter adapter = new DTCAdapter(this, datas);
            mContentLv.setAdapter(adapter);
        }
        // Item clicks are only wired in freeze mode, and the listener is removed otherwise so a
        // reused activity does not keep an old one.
        if (isFreeze) {
            mContentLv.setOnItemClickListener(new DtcOnItemClick());
        } else {
            mContentLv.setOnItemClickListener(null);
        }
    }

    /**
     * Maps each NewTroubleCode item to a row one to one. Key_flag_Freeze becomes true only when it
     * equals 1. A null param leaves datasV2 empty and returns before the list is touched.
     */
    public void setContent(NewTroubleCode param) {
        datasV2 = new ArrayList<>();
        if (param == null) {
            return;
        }
        int len = param.item_List.size();
        for (int i = 0; i < len; i++) {
            ReadDTCV2 item = new ReadDTCV2();
            NewTroubleCode.Item res = param.item_List.get(i);
            item.dtcName = res.Key_dtcid;
            item.dtcDescribe = res.Key_dtcdesc;
            item.dtcStatus = res.Key_str_status;
            item.bNet = res.Key_net;
            item.bHelp = res.Key_help;
            item.strHelpNote = res.Key_helpMsg;
            item.bFlagFreezeDTC = res.Key_flag_Freeze == 1 ? true : false;
            datasV2.add(item);
        }
        if (!datasV2.isEmpty()) {
            DTCAdapterV2 adapter = new DTCAdapterV2(this, datasV2);
            mContentLv.setAdapter(adapter);
        }
        // The click listener is always installed here; the freeze check happens per row in
        // DTCOnItemClickV2.
        mContentLv.setOnItemClickListener(new DTCOnItemClickV2());
    }

    /**
     * The list position is forwarded as the item index, which matches the row order built in
     * setContent.
     */
    class DtcOnItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            changeOperation(KEY_ITEM, position);
        }
    }

    class DTCOnItemClickV2 implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only rows whose freeze flag is set send KEY_ITEM; clicks on other rows do nothing.
            if (datasV2.get(position).bFlagFreezeDTC) {
                changeOperation(KEY_ITEM, position);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes initData read the new extras; an intent with fromHome set to true keeps
        // the current list instead of rebuilding it.
        setIntent(intent);
        if (!intent.getBooleanExtra("fromHome", false)) {
            initData();
        }
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    @Override
    public void onClick(View view) {
        // Clear sends only the SELECT_BUTTON byte with no ITEM index. Save checks both formats,
        // but initData leaves at most one parameter non-null, so at most one report is written.
        switch (view.getId()) {
            case R.id.iv_dia_dtc_bottom_clear:// clear dtc
                Bundle bundle = new Bundle();
                bundle.putByte("SELECT_BUTTON", KEY_CLEAR);
                sendDataToDiagnose(10, bundle);
                break;
            case R.id.iv_dia_dtc_bottom_save_pdf://save pdf
                if (param != null && !datas.isEmpty()) {
                    saveDataInfoPDF(datas);
                }
                if (paramV2 != null && !datasV2.isEmpty()) {
                    saveDataInfoPDFV2(datasV2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 操作改变时
     *
     * @param button 操作
     * @param select 选择的Item的索引号
     */
    public void changeOperation(byte button, int select) {
        // Each action becomes one bundle: the button byte under SELECT_BUTTON and the row index
        // under ITEM, where back uses index 0.
        Bundle bundles = new Bundle();
        bundles.putByte("SELECT_BUTTON", button);
        bundles.putInt("ITEM", select);
        sendDataToDiagnose(10, bundles);
    }

    @Override
    protected void onResume() {
        // The shared context is set before super.onResume, so code run during resume already sees
        // this activity.
        RunEnvironmentSetting.mContext = this;
        super.onResume();
    }

    /**
     * 注册广播接受者
     */
    private void registerBroadcastReceiver() {
        // 数据接收广播接收器
        IntentFilter repairScanFilter = new IntentFilter();
        repairScanFilter.addAction("com.SoldeLor.nl100.DtcActivity.RECEIVER");
        // On Android 13 and later the receiver is registered through ReceiverCompat with
        // RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not delivered to it; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.registerReceiver(this, dtcReceiver, repairScanFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dtcReceiver, repairScanFilter);
        }
    }

    /**
     * 往诊断发送数据
     *
     * @param sBundle 消息包
     */
    private void sendDataToDiagnose(Bundle sBundle) {
        // Replies go out as a broadcast with the diagnose service's action, carrying the given
        // bundle as extras.
        Intent intent = new Intent("com.SoldeLor.nl100.DiagnoseService.RECEIVER");
        intent.putExtras(sBundle);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registration in onCreate; the receiver holds a
        // reference to this activity.
        unregisterReceiver(dtcReceiver);
        super.onDestroy();
    }

    private void backPressed() {
        // Back is reported as KEY_BACK with item 0; any screen change in response is left to the
        // receiving side.
        changeOperation(KEY_BACK, 0);
    }

    /**
     * 把数据保存到pdf格式里
     *
     * @param tableDatas 要保存的内容
     */
    private void saveDataInfoPDF(List<ReadDTC> tableDatas) {
        // The report is built by createHtmlReportDTC, and the success toast is shown right after
        // that call returns.
        CreateReportUtil.createHtmlReportDTC(DTCActivity.this, tableDatas);
        ToastUtil.showToast(DTCActivity.this, getString(R.string.save_image_suc));
    }

    private void saveDataInfoPDFV2(List<ReadDTCV2> tableDatas) {
        CreateReportUtil.createHtmlReportDTCV2(DTCActivity.this, tableDatas);
        ToastUtil.showToast(DTCActivity.this, getString(R.string.save_image_suc));
    }
}
