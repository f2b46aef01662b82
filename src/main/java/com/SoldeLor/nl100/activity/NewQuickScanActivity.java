/*
 * Displays the live progress and results of a quick scan over a set of systems (ECUs) with their
 * DTC counts, and sends the user's key presses back to the diagnose side. The first state comes as
 * a serialized BaseQuickScan under "GUIPARAM" in the launch intent. Later updates arrive through
 * the local broadcast or onNewIntent; each one replaces the list, recounts systems and codes in
 * analyzeDiagnoseMessage and refreshes the adapter. Every user action becomes a key byte plus the
 * selected system id, which changeOperation passes on with sendDataToDiagnose. While scanType is
 * 1, keys wait in buttonKey and go out with the next broadcast; otherwise they are sent at once.
 */
package com.SoldeLor.nl100.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.SoldeLor.nl100.DiagnoseInter;
import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.NewQuickScanListAdapter;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.entity.DtcCode;
import com.SoldeLor.nl100.entity.NewQuickScan;
import com.SoldeLor.nl100.entity.base.BaseQuickScan;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.MenuListPath;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.ble.api.DataUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 功 能：诊断过程界面
 */
public class NewQuickScanActivity extends BaseActivity implements View.OnClickListener, DiagnoseInter {
    /**
     * Key bytes sent as the "strClickKey" value; buttonKey holds one of them, or -1 when no key is
     * pending.
     */
    private static final byte KEY_CLEAR = 0x22; // 清除故障码
    private static final byte KEY_STOP = 0x1D; // 停

    ImageView mControlIv;//执行按钮
    ImageView mLookIv;//查看按钮
    ImageView mPrintIv;//打印按钮
    ImageView mClearIv;//清空按钮
    RecyclerView mContentRv;//展示内容
    private static final byte KEY_ACTIVATE = 0x01;// 是否执行按钮
    private static final byte KEY_BACK = 0x02;// 是否返回按钮
    private static final byte KEY_ITEM = 0x0D;// Items
    /**
     * -1 means no pending key; -1 is also what gets sent at start-up and after a reload through
     * onNewIntent.
     */
    private byte buttonKey = -1;//按钮状态
    private int selectedItemId = 0;//item状态
    /**
     * Picks the key the control button sends next: when true the next click sends KEY_STOP,
     * otherwise KEY_ACTIVATE.
     */
    private boolean isStop = true;

    /**
     * Overwritten from Key_scanType on each broadcast; item clicks, the look button and the print
     * button act only when it is 0 or 2.
     */
    private int scanType = 1; //扫描类型 0：扫描完成  1：扫描中   2：暂停
    private int scanOver = 0; //已扫描完系统
    private int ecuFault = 0;//故障系统
    private int dtcCount = 0;//故障码个数

    /**
     * The list the adapter shows; after each analysis it is the filtered returnData rather than
     * the list that was received.
     */
    private List<NewQuickScan> mDatas;

    private BaseQuickScan paramData;

    private NewQuickScanListAdapter mAdapter;

    private TextView tvNewQuickScanStatus;

    private List<NewQuickScan> returnData = new ArrayList<NewQuickScan>(); // 显示界面回传的消息

    /**
     * The unfiltered list from the latest update, kept alongside the filtered mDatas.
     */
    private List<NewQuickScan> mOriginalDatas;
    /**
     * Every DTC from systems that reported codes, rebuilt on each analysis.
     */
    private List<DtcCode> mDtcDatas;

    TextView mSysCount;//系统总个数
    TextView mDtcCodeCount;//故障码总个数
    TextView mScanEcuTitleIngTv;//正在扫描的系统名称与对应ID
    ProgressBar mProgressPb;//进度条
    private int mTotalCount = 0; //扫描系统总数

    private String TAG = "NewQuickScanActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: initData writes into views found by initView, initUI builds the
        // adapter from the mDatas that initData sets, and initListener needs that adapter.
        setContentView(R.layout.activity_diagnosis_quickscan_new);
        initView();
        initData();
        initUI();
        initListener();
        registerReceiverUI();
        mTitle.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        LogUtil.d("LeProxy","onDisconnectonDisconnect");
    }

    @Override
    protected void onDataAvailable(byte[] rxBuffer) {
        super.onDataAvailable(rxBuffer);
        // Received bytes go to the base class as a hex string, with this activity as the
        // DiagnoseInter.
        super.interrupt(this,DataUtil.byteArrayToHex(rxBuffer));
    }

    private void initData() {
        mDtcDatas = new ArrayList<>();
        mOriginalDatas = new ArrayList<>();
        //接收界面传过来的数值
        Intent intent = getIntent();
        // getExtras() is used without a null check, so the launching intent has to carry extras.
        paramData = (BaseQuickScan) intent.getExtras().getSerializable("GUIPARAM");

        if (paramData != null) {
            mSysCount.setText("ECUs 0");
            try {
                // With Key_sysCount "10" the progress max is 10 and the status reads "1/10"; if it
                // is not numeric, the exception is caught, mTotalCount stays 0 and no "1/N" text
                // is set.
                mTotalCount = Integer.parseInt(paramData.Key_sysCount);
                mProgressPb.setMax(Integer.valueOf(paramData.Key_sysCount));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (mTotalCount >= 1) {
                tvNewQuickScanStatus.setText(String.format("%s/%s", "1", paramData.Key_sysCount));
            }
            mDtcCodeCount.setText("DTCs 0");
            if (paramData.datas != null) {
                // When the list is null, mDatas stays null at the point initUI builds the adapter.
                this.mDatas = paramData.datas;
            }
        }
    }

    private void initUI() {
        this.mAdapter = new NewQuickScanListAdapter(this, mDatas);
        mScanEcuTitleIngTv.setText("");
        mContentRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mContentRv.setAdapter(mAdapter);
        mContentRv.setItemAnimator(null);
        // Sends the starting state, key -1 with item 0, to the diagnose side.
        changeOperation(buttonKey, selectedItemId);
    }

    private void initListener() {
        mControlIv.setOnClickListener(this);
        mLookIv.setOnClickListener(this);
        mPrintIv.setOnClickListener(this);
        mClearIv.setOnClickListener(this);
        mAdapter.setOnItemClickListener(new NewQuickScanListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clicks are honoured only when the scan has finished (0) or is paused (2).
                if (scanType == 2 || scanType == 0) {
                    LogUtil.i("点击了：" + mDatas.get(position).toString());
                    MenuListPath.getInstance().setMenuClcikName(mDatas.get(position).sysName);
                    //扫描结束状态才回复执行动作
                    buttonKey = KEY_ITEM;
                    // The position indexes mDatas, the same filtered list the adapter was given,
                    // so positions match.
                    selectedItemId = mDatas.get(position).sysId;
                    changeOperation(buttonKey, selectedItemId);
                    // Stores the last scroll offset and position so that scrollToPosition can
                    // restore the list when the scan ends.
                    setLocation(1, lastOffset, lastPosition);
                } else {
                    LogUtil.i("扫描中不响应");
                }
            }
        });
    }

    private void setLocation(int status, int offset, int position) {
        // Always writes a flag of 1 together with the offset and position; scrollToPosition
        // restores only while that flag is 1.
        FlApplication.newQuickScannScrollLocation[0] = 1;
        FlApplication.newQuickScannScrollLocation[1] = offset;
        FlApplication.newQuickScannScrollLocation[2] = position;
    }

    /**
     * 点击按钮和列表item后修改诊断状态并传消息给诊断
     */
    private void changeOperation(byte action, int id) {
        Bundle bundle = new Bundle();
        bundle.putByte("strClickKey", action); //key按钮
        bundle.putInt("strItemSelected", id); //item item值(选中Item)
        LogUtil.i("点击了按钮：" + action);
        // The key and the item id travel in one Bundle with message code 200.
        sendDataToDiagnose(200, bundle);
    }

    /**
     * 注册广播 用于接收诊断回传的数据
     */
    private void registerReceiverUI() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.SoldeLor.nl100.NewQuickScanActivity.RECEIVER");
        // From API 33 on, a receiver registered at runtime must say whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //Android 适配
            registerReceiver(quckScanReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(quckScanReceiver, intentFilter);
        }
    }


    /**
     * 显示界面消息广播
     */
    private BroadcastReceiver quckScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.SoldeLor.nl100.NewQuickScanActivity.RECEIVER".equals(intent.getAction())) {
                paramData = null;
                Bundle bundle = intent.getExtras();
                // The extras must be present and hold "GUIPARAM", because paramData is
                // dereferenced right after with no null check.
                paramData = (BaseQuickScan) bundle.getSerializable("GUIPARAM");
                LogUtil.i("UI 接收：" + paramData.toString());
                if (paramData.datas != null) {
                    mOriginalDatas = paramData.datas;
                    mDatas = paramData.datas;
                    analyzeDiagnoseMessage(mDatas);
                    mAdapter.setDatas(mDatas);
                    // Progress is the finished count plus one, so with 2 systems done the bar
                    // stands at 3.
                    mProgressPb.setProgress(Integer.parseInt(paramData.Key_scanOverCount) + 1);
                    // scanOver comes from analyzeDiagnoseMessage and counts both status 0 and
                    // status 1 systems, including those left out of the shown list.
                    mSysCount.setText(String.format("ECUs %d", scanOver));
                } else {
                    if (mDatas != null) {
                        // An update without a list empties the shown list in place.
                        mDatas.clear();
                        mAdapter.setDatas(mDatas);
                    }
                }
                scanType = paramData.Key_scanType;
                if (scanType == 0) {
                    //扫描结束
                    LogUtil.i("扫描结束");
                    // Finished: the progress bar and the status text are hidden, clear is enabled
                    // and the control button is disabled.
                    mProgressPb.setVisibility(View.GONE);
                    mClearIv.setEnabled(true);
                    mControlIv.setEnabled(false);
                    mScanEcuTitleIngTv.setText("");
                    mControlIv.setImageResource(R.mipmap.meu_ico_stop);
                    // isStop becomes false, so the next control click would send KEY_ACTIVATE.
                    isStop = false;
                    tvNewQuickScanStatus.setVisibility(View.GONE);
                    // 恢复上次记录的列表位置
                    scrollToPosition();
                    // The flag is reset, so a later end of scan restores the position only if an
                    // item has been clicked again.
                    FlApplication.newQuickScannScrollLocation[0] = 0;
                } else if (scanType == 2) {
                    //点击暂停后的操作
                    LogUtil.i("暂停");
                    mClearIv.setEnabled(true);
                    mControlIv.setEnabled(true);
                    // A pause drops any key still waiting to be sent.
                    buttonKey = -1;
                    mScanEcuTitleIngTv.setText("");
                    mControlIv.setImageResource(R.mipmap.meu_ico_stop);
                    isStop = false;
                } else {
                    LogUtil.i("扫描中");
                    mProgressPb.setVisibility(View.VISIBLE);
                    tvNewQuickScanStatus.setVisibility(View.VISIBLE);
                    mClearIv.setEnabled(false);
                    mControlIv.setEnabled(true);
                    // While scanning, each broadcast forwards the pending key once.
                    // buttonKey is then reset to -1 so the same key is not sent again with
                    // the next broadcast.
                    changeOperation(buttonKey, selectedItemId);
                    buttonKey = -1;
                }
            }
        }
    };


    /**
     * 对返回的数据进行解析(分析故障系统与故障码的个数)
     */
    private void analyzeDiagnoseMessage(List<NewQuickScan> datas) {
        if (returnData != null) {
            // A new list, since datas may be the list the last analysis built.
            returnData = new ArrayList<NewQuickScan>();
        }

        // The counters cover every incoming entry, not only the ones kept in the filtered list.
        scanOver = 0; //扫描完成系统
        ecuFault = 0;//故障系统
        dtcCount = 0;//故障码个数
        if (mDtcDatas == null) {
            mDtcDatas = new ArrayList<>();
        }
        mDtcDatas.clear();

        for (NewQuickScan info : datas) {
            // Status 1 is finished and kept; status 2 is scanning, kept, and its name is shown as
            // the current system; status 0 is counted as finished but dropped. Any other value is
            // neither counted nor kept.
            switch (info.status) {//根据不同状态进行状态分析
                case 1:
                    info.itemStatus = 1;
                    scanOver = scanOver + 1;
                    returnData.add(info);
                    break;
                case 2:
                    info.itemStatus = 2;
                    returnData.add(info);
                    mScanEcuTitleIngTv.setText(info.sysName);
                    break;
                case 0:
                    info.itemStatus = 0;
                    scanOver = scanOver + 1;
                    break;
            }

            // Runs after the switch, so any system with DTCs gets itemStatus 3 whatever its scan
            // status was. Example: systems with 2 and 3 codes give dtcCount 5 and ecuFault 2.
            if (info.getDtcCount() > 0) {
                //说明发现故障码了
                dtcCount += info.getDtcCount();
                ecuFault += 1;
                info.itemStatus = 3;
                // When the count is above zero, info.dtcs must be non-null for addAll.
                mDtcDatas.addAll(info.dtcs);
            }
        }

        // From here on mDatas is the same list object as returnData, which holds only status 1 and
        // 2 entries; status 0 systems are counted in scanOver but left out of the list. The next
        // analysis builds a new list.
        this.mDatas = returnData;
        // The shown index is Key_scanOverCount + 1, so with 2 of 10 systems done the text reads
        // "3/10". Key_scanOverCount must be numeric, because parseInt here is not wrapped in a
        // catch. A reload without a scan state keeps the text.
        if (paramData != null) {
            tvNewQuickScanStatus.setText(String.format("%s/%s", Integer.parseInt(paramData.Key_scanOverCount) + 1, paramData.Key_sysCount));
        }
        // The total code count is rewritten on every analysis, even when it is zero.
        mDtcCodeCount.setText("DTCs " + dtcCount);
        LogUtil.it("NewQuickScanResult", scanOver + "            " + ecuFault + "          " + dtcCount);
    }

    @Override
    public void onBackPressed() {
        // Back presses go to backPressed instead of the default handling, so the activity is not
        // finished here.
        backPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration done in onCreate.
        unregisterReceiver(quckScanReceiver);
    }

    private void backPressed() {
        // While scanning, KEY_BACK is only stored and goes out with the next scan broadcast.
        buttonKey = KEY_BACK;
        if (scanType != 1) {
            changeOperation(KEY_BACK, selectedItemId);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_dia_quickscan_state_bottom_new:
                // Each click flips isStop and swaps the icon, so clicks alternate between KEY_STOP
                // and KEY_ACTIVATE.
                if (isStop) {
                    buttonKey = KEY_STOP;
                    mControlIv.setImageResource(R.mipmap.meu_ico_stop);
                    isStop = false;
                } else {
                    buttonKey = KEY_ACTIVATE;
                    mControlIv.setImageResource(R.mipmap.meu_ico_play);
                    isStop = true;
                }
                // While scanning, the next update carries the key.
                if (scanType != 1) {
                    changeOperation(buttonKey, selectedItemId);
                }
                break;
            case R.id.iv_dia_quickscan_bottom_look_new:
                if (scanType == 2 || scanType == 0) {
                    Intent intent = new Intent(this, QuickTestLookActivity.class);
                    //将查看得到的数据通过意图传递给查看界面
                    intent.putExtra(QuickTestLookActivity.STATE_DATA, (Serializable) mDatas);
                    startActivity(intent);
                } else {
                    String msg = getString(R.string.dia_toolbar_quick_scan) + "," + getString(R.string.diag_datastram_brokenline_notdata) + "...";
                    ToastUtil.showToast(this, msg);
                }
                break;
            case R.id.iv_dia_quickscan_bottom_save_pdf_new:
                if (scanType == 2 || scanType == 0) {
                    mOriginalDatas.isEmpty();
                } else {
                    String msg = getString(R.string.dia_toolbar_quick_scan) + "," + getString(R.string.diag_datastram_brokenline_notdata) + "...";
                    ToastUtil.showToast(this, msg);
                }
                break;

            case R.id.iv_dia_quickscan_state_bottom_clear:
                // Clear resets the control to the play icon with isStop true, sends KEY_CLEAR at
                // once whatever scanType is, and then leaves no key pending.
                mControlIv.setImageResource(R.mipmap.meu_ico_play);
                isStop = true;
                //点击清除故障码后执行的步骤
                buttonKey = KEY_CLEAR;
                changeOperation(buttonKey, selectedItemId);
                buttonKey = -1;
                break;
        }
    }

    // 上一次列表偏移位置
    private static int lastOffset;
    // 上一次列表位置
    private static int lastPosition;

    /**
     * @Description: get current first visible item's position and offset
     */
    private void getPositionAndOffset() {
        // The first child is the topmost laid-out item; getTop is relative to the RecyclerView and
        // is negative when the item is partly scrolled off.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) mContentRv.getLayoutManager();
        //get first visible item
        View topView = layoutManager.getChildAt(0);
        if (topView != null) {
            //item offset in parent recycler view
            lastOffset = topView.getTop();
            //item's position in recycler view adapter
            lastPosition = layoutManager.getPosition(topView);
        }
    }

    /**
     * @Description: set recycler view to previous position
     */
    private void scrollToPosition() {
        // Restores only when an item click has set the flag, and uses the offset and position
        // saved in the shared array.
        if (FlApplication.newQuickScannScrollLocation[0] == 1) {
            if (mContentRv.getLayoutManager() != null && lastPosition >= 0) {
                ((LinearLayoutManager) mContentRv.getLayoutManager()).scrollToPositionWithOffset(FlApplication.newQuickScannScrollLocation[2], FlApplication.newQuickScannScrollLocation[1]);
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.i("执行了onNewIntent方法");
        // setIntent makes later getIntent calls return this intent.
        setIntent(intent);
        boolean isFromHome = intent.getBooleanExtra("fromHome", false);
        // Intents marked "fromHome" leave the current scan state untouched.
        if (!isFromHome) {
            paramData = null;
            Bundle bundle = intent.getExtras();
            paramData = bundle != null ? (BaseQuickScan) bundle.getSerializable("GUIPARAM") : null;
            if ((paramData != null ? paramData.datas : null) != null) {
                mDatas = paramData.datas;
                mOriginalDatas = paramData.datas;
            }
            // With no new list, the current mDatas is analysed again and shown.
            analyzeDiagnoseMessage(mDatas);
            mAdapter.setDatas(mDatas);
            buttonKey = -1;
            // Sends key -1 with the current item after the reload.
            changeOperation(buttonKey, selectedItemId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stores this activity as the shared context each time it returns to the foreground.
        RunEnvironmentSetting.mContext = this;
    }

    private void initView() {
        tvNewQuickScanStatus = findViewById(R.id.tv_new_quick_scan_status);
        mContentRv = findViewById(R.id.rl_diagnosis_quckscan_new);
        mControlIv = findViewById(R.id.iv_dia_quickscan_state_bottom_new);
        mLookIv = findViewById(R.id.iv_dia_quickscan_bottom_look_new);
        mPrintIv = findViewById(R.id.iv_dia_quickscan_bottom_save_pdf_new);
        mClearIv = findViewById(R.id.iv_dia_quickscan_state_bottom_clear);
        mSysCount = findViewById(R.id.tv_new_quick_scan_count);
        mDtcCodeCount = findViewById(R.id.tv_new_quick_scan_dtc_count);
        mScanEcuTitleIngTv = findViewById(R.id.tv_new_quick_scan_ecu_title_ing);
        mProgressPb = findViewById(R.id.pb_new_quick_scan_progress);
        // The title comes from the shared menuTitle setting.
        mTitle.tvTitle.setText(RunEnvironmentSetting.menuTitle);
        // 获取列表位置
        mContentRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The first visible item is recorded on every scroll state change, including when
                // the list comes to rest.
                if (recyclerView.getLayoutManager() != null) {
                    getPositionAndOffset();
                }
            }
        });
    }

}
