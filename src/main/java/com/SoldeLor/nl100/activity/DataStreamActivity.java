/*
 * Shows a live list of data-stream rows that arrive as broadcasts from the diagnose service, and
 * asks for each next frame by broadcasting a request back. onCreate runs initView, initListener,
 * initData (reads the first frame from the "GUIPARAM" extra and registers the receiver) and initUI
 * (parses that frame and sends the first request), in that order. Each frame with answer 2003 goes
 * through transcribeDataStream, refreshButton and updateUI, and updateUI sends the next request
 * unless the screen is paused or exiting, so frames are pulled one at a time. Rows can show text,
 * a meter or a wave, and in landscape two checked rows are drawn together in one chart.
 */
package com.SoldeLor.nl100.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.SoldeLor.nl100.DiagnoseInter;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.DataStreamAdapter;
import com.SoldeLor.nl100.bean.PlaybackBean;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.entity.AddButton;
import com.SoldeLor.nl100.entity.DataStream;
import com.SoldeLor.nl100.entity.DataStreamUI;
import com.SoldeLor.nl100.utils.CreateReportUtil;
import com.SoldeLor.nl100.utils.DSUnit;
import com.SoldeLor.nl100.utils.DensityUtil;
import com.SoldeLor.nl100.utils.HandleDataUtil;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.StreamWaveTask;
import com.SoldeLor.nl100.utils.TimestampUtil;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.SoldeLor.nl100.utils.ValidateUtil;
import com.ble.api.DataUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataStreamActivity extends BaseActivity implements View.OnClickListener, DiagnoseInter {
    //用来刷UI
    private DataStream mDataStream;
    //判断数据流是否停止刷新
    private boolean isPauseData;
    //退出数据流后置为true，不再处理新数据
    private boolean isLastFram = false;
    /**
     * Rows shown by the list; initDataStreamInfo edits this same list in place and returns it, so
     * the adapter and this field share one object.
     */
    private List<DataStreamUI> mData;
    private ListView mLv;
    /**
     * Number of rows asked for in each request; 0 means not yet known, and sendDataToDiagnose then
     * picks a default, while the scroll listener overwrites it once scrolling stops.
     */
    private int itemsInView = 0;
    /**
     * Replaced in initData by the frame's allItems and used only to pick the first itemsInView.
     */
    private int maxItems = 12;
    /**
     * Id of the bottom button pressed by the user; refreshButton sends it with the next frame and
     * puts 11 back, so 11 means no press is waiting.
     */
    private byte selectedButton = 11;
    private boolean isFirstAddButton = true;//判断是否是第一次有按钮，是第一次才动态生成按钮
    /**
     * Index of the first visible row, sent with every request.
     */
    private int topItem = 0;
    /**
     * Wave buffer per row index, filled by showWave and emptied when a bottom button is pressed.
     */
    Map<Integer, StreamWaveTask> streamWaveTasks = new HashMap<>();
    private List<AddButton> listButton = new ArrayList<>();
    /**
     * The checked rows that can draw a wave; isCanMergeWave creates the list, so mergeWaveChart
     * only runs after it.
     */
    private List<DataStreamUI> mMergeData;//用来合并数据的

    private DataStreamAdapter mAdapter;
    /**
     * Set by a bottom button press so that updateUI calls notifyDataSetChanged on two more frames
     * before clearing it again.
     */
    private boolean isClickBottomButton;
    private HorizontalScrollView mHsvBottom;
    private int updateUICount = 0;
    private int screenDirection = 1;// 1:竖屏 2：横屏

    private ImageView mPauseIv;
    private ImageView mTranscribeIv;
    private ImageView mSavePDFIv;
    private ImageView mMergeIv;
    private LineChart mWaveMergeChart;//横屏时合并显示两条波形

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_stream);

        initView();

        initListener();

        initData();

        initUI();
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
        // The hex text is passed to the base class first, then compared with one fixed frame that
        // runs the same exit path as the back button.
        String revCommand = DataUtil.byteArrayToHex(data);
        super.interrupt(this, revCommand);
        if (revCommand.contentEquals("AA 55 00 03 FF FC 01 01 E0 F0 CF")) {
            backPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is tagged "fromHome" and kept, so onResume knows the screen came back and
        // must restart the request chain.
        setIntent(intent);
        intent.putExtra("fromHome", true);
        homeIntent = intent;
        RunEnvironmentSetting.mContext = this;
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    private void pauseOrStartUpdateUI() {
        // Resuming has to send a request itself, because updateUI only asks for the next frame
        // while not paused and the chain has stopped.
        if (isPauseData) {
            mPauseIv.setImageResource(R.mipmap.meu_ico_play);
            isPauseData = false;
            sendDataToDiagnose();
        } else {
            mPauseIv.setImageResource(R.mipmap.meu_ico_stop);
            isPauseData = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dsReceiver != null) {
        	unregisterReceiver(dsReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        RunEnvironmentSetting.mContext = this;
        // homeIntent is set only in onNewIntent, so a normal first resume does not send an extra
        // request next to the one from initUI.
        if (null != homeIntent) {
            if (homeIntent.getBooleanExtra("fromHome",false)) {
                sendDataToDiagnose();
            }
        }
    }

    private Intent homeIntent;

    /**
     * 是否正在录制
     */
    private boolean isTranscribe = false;
    /**
     * 是否是录制的第一次
     */
    private boolean isFirstCreateFile = true;
    private String playbackFileName = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_dia_datastream_bottom_pause:
                pauseOrStartUpdateUI();
                break;
            case R.id.iv_dia_datastream_bottom_transcribe:
                // Only flips the recording flag; transcribeDataStream reads it on each frame and
                // starts a new file after it was off.
                if (isTranscribe) {
                    mTranscribeIv.setImageResource(R.mipmap.meu_ico_rec_nor);
                    isTranscribe = false;
                } else {
                    mTranscribeIv.setImageResource(R.mipmap.meu_ico_rec_sel);
                    isTranscribe = true;
                }
                break;
            case R.id.iv_dia_datastream_bottom_save_pdf:
                saveReportToHTML(mDataStream);
                break;
            case R.id.iv_dia_datastream_bottom_merge:
                changeScreenLayout();
                break;
            default:
                // Bottom buttons take ids 0 to n-1 in addButtonLayout and land here; the id is cut
                // to a byte and kept for refreshButton, while row selections and wave buffers are
                // cleared. Presses are ignored while paused.
                if (!isPauseData) {
                    mAdapter.clearSelectItem();
                    mAdapter.clearSelectWave();
                    streamWaveTasks.clear();
                    mAdapter.notifyDataSetChanged();
                    isClickBottomButton = true;
                    selectedButton = (byte)v.getId();
                }
                break;
        }
    }

    private void changeScreenLayout() {
        //横屏，点这个图标，切换到竖屏
        if (screenDirection == 2) {
            mTitle.setVisibility(View.VISIBLE);
            // Clears the merged chart so the next landscape entry starts the two series from empty
            // in mergeWaveChart.
            if (mWaveMergeChart.getData() != null) {
                mWaveMergeChart.getData().clearValues();
                mWaveMergeChart.clearValues();
                mWaveMergeChart.clear();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (mDataStream.bHaveButton) {
                mHsvBottom.setVisibility(View.VISIBLE);
            }
            mWaveMergeChart.setVisibility(View.GONE);
            mLv.setVisibility(View.VISIBLE);
            mMergeIv.setImageResource(R.mipmap.meu_ico_swi);
            screenDirection = 1;
        } else if (screenDirection == 1) {
            // The check also fills mMergeData, which mergeWaveChart needs once updateUI runs in
            // landscape.
            if (!isCanMergeWave()) {
                ToastUtil.showToast(this, getString(R.string.dia_datastream_select_items));
                return;
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mTitle.setVisibility(View.GONE);
            if (mDataStream.bHaveButton) {
                mHsvBottom.setVisibility(View.GONE);
            }
            mWaveMergeChart.setVisibility(View.VISIBLE);
            mLv.setVisibility(View.GONE);
            mMergeIv.setImageResource(R.mipmap.meu_ico_swi_lan);
            screenDirection = 2;
        }
    }

    private boolean isCanMergeWave() {
        // Collects checked rows whose value could draw a wave; each checkbox index is read as the
        // same mData index. For example rows 1 and 3 checked with numeric values give true, while
        // three such rows give false.
        if (mMergeData == null) {
            mMergeData = new ArrayList<>();
        }
        mMergeData.clear();
        for (int i = 0; i < mAdapter.selectCheckBoxs.size(); i++) {
            if (mAdapter.selectCheckBoxs.get(i) && mData.get(i).isHaveWave)  {
                mMergeData.add(mData.get(i));
            }
        }
        return (mMergeData.size() == 2);
    }

    /**
     * Reads the last frame, five strings per item, and keeps only name, value and unit; for
     * example currentItems 3 needs at least 15 strings. With a null frame or too few strings an
     * empty report is still made and the success toast still shows.
     */
    private void saveReportToHTML(DataStream dataStream) {
        List<DataStreamUI> reportData = new ArrayList<>();
        if (dataStream != null) {
            String[] contents = dataStream.contents;
            int currentItems = dataStream.currentItems;
            if ((currentItems > 0) && (currentItems*5 <= contents.length)) {
                for (int i = 0; i < currentItems * 5; i += 5) {
                    DataStreamUI dsData = new DataStreamUI();
                    dsData.name = contents[i + 0];
                    dsData.value = contents[i + 1];
                    dsData.unit = contents[i + 2];
                    reportData.add(dsData);
                }
            }
        }
        CreateReportUtil.createHtmlReportDataStream(DataStreamActivity.this,reportData);
        ToastUtil.showToast(DataStreamActivity.this, getString(R.string.save_image_suc));
    }

    private void initData() {
        mDataStream = (DataStream)getIntent().getExtras().getSerializable("GUIPARAM");
        // The "GUIPARAM" extra is read without a null check, so the activity must be started with
        // it.
        maxItems = mDataStream.allItems;
        registerBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        IntentFilter dsFilter = new IntentFilter();
        dsFilter.addAction("com.SoldeLor.nl100.DatastreamActivity.RECEIVER");
        // From API 33 the flag argument exists and the receiver is registered as not exported;
        // older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dsReceiver, dsFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dsReceiver, dsFilter);
        }
    }

    private BroadcastReceiver dsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only answer 2003 is handled; any other answer is dropped and no request follows, so
            // the chain waits for the next user action.
            if ("com.SoldeLor.nl100.DatastreamActivity.RECEIVER".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                int answer = bundle.getInt("ANSWER");
                if (answer == 2003) {
                    // After exit starts, late frames are dropped so no further request is sent.
                    if (!isLastFram) {
                        mDataStream = (DataStream) bundle.getSerializable("GUIPARAM");
                        LogUtil.dt("dong","onReceive mDataStream: " + new Gson().toJson(mDataStream));
                        // The order matters: recording reads mData before updateUI parses the new
                        // frame, and refreshButton sends a pending button press before updateUI
                        // sends the next frame request.
                        transcribeDataStream(mDataStream);
                        refreshButton(mDataStream);
                        updateUI(mDataStream);
                    }
                }
            }
        }
    };

    private void sendDataToDiagnose() {
        // The default window is set only once; maxItems from 1 to 9 asks for all of them, for
        // example 6 gives 6, while 0 or 25 gives 10.
        if (itemsInView == 0) {
            topItem = 0;
            if (maxItems < 10 && maxItems > 0) {
                itemsInView = maxItems;
            } else {
                itemsInView = 10;
            }
        }
        // Request 1012 carries the window the next frame should fill, starting at topItem with
        // itemsInView rows; 20 is the sender tag put on every request from here.
        Bundle bundle = new Bundle();
        bundle.putInt("REQUEST", 1012);
        bundle.putInt("topItem", topItem);
        bundle.putInt("itemsInView", itemsInView);
        Intent intent = new Intent("com.SoldeLor.nl100.DiagnoseService.RECEIVER");
        bundle.putInt("where_are_you_from", 20);//20-----OF DataStreamActivity
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    /**
     * Sends a caller-built bundle, used for button presses and exit, with the same sender tag and
     * action.
     */
    private void sendDataToDiagnose(Bundle bundle) {
        Intent intent = new Intent("com.SoldeLor.nl100.DiagnoseService.RECEIVER");
        bundle.putInt("where_are_you_from", 20);//20-----OF DataStreamActivity
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    /**
     * 把数据流内容解析到 mData，每项占5个字段：名称、值、单位、最小值、最大值。
     */
    private List<DataStreamUI> initDataStreamInfo(DataStream dataStream) {
        String[] newContents = dataStream.contents;
        int newCurrentItems = dataStream.currentItems;
        // A frame with buttons always rebuilds the whole list, because the set of rows can change
        // after a button press.
        if (dataStream.bHaveButton) {
            mData.clear();
        }
        if (mData.isEmpty()) {
            //第一次进入数据流界面或有按钮时，重新生成全部数据
            if ((newCurrentItems > 0) && (newCurrentItems * 5 <= newContents.length)) {
                for (int i = 0; i < newCurrentItems * 5 && i + 4 < newContents.length; i += 5) {
                    DataStreamUI mDataStreamUI = new DataStreamUI();
                    mDataStreamUI.name = newContents[i + 0];
                    mDataStreamUI.value = newContents[i + 1];
                    mDataStreamUI.unit = newContents[i + 2];
                    mDataStreamUI.min = newContents[i + 3];
                    mDataStreamUI.max = newContents[i + 4];
                    toUnit(mDataStreamUI);
                    mData.add(mDataStreamUI);
                }
            }
        } else {
            //接收到新发来的数据流刷新UI的时候run这个
            for (int i = 0; i < newCurrentItems * 5 && i + 4 < newContents.length; i += 5) {
                DataStreamUI mDataStreamUI = new DataStreamUI();
                mDataStreamUI.name = newContents[i + 0];
                mDataStreamUI.value = newContents[i + 1];
                mDataStreamUI.unit = newContents[i + 2];
                mDataStreamUI.min = newContents[i + 3];
                mDataStreamUI.max = newContents[i + 4];
                toUnit(mDataStreamUI);
                int j = i / 5;
                int index = dataStream.topItem + j;
                if (index >= 0 && index < mData.size()) {
                    mData.set(index, mDataStreamUI);
                }
            }
        }

        // Every row is checked again: a numeric value is parsed and turns on the wave, and the
        // meter needs min and max given as numbers.
        for (int i = 0; i < mData.size(); i++) {
            if (ValidateUtil.isNumber(mData.get(i).value)) {
                mData.get(i).valueNumber = Float.parseFloat(mData.get(i).value);
                mData.get(i).isHavaValueNumber = true;
                mData.get(i).isHaveWave = true;
                // Reads the field, which the receiver and initUI set to the same frame passed in.
                if (mDataStream.bHaveMaxMin) {
                    if (mData.get(i).min.equals("") || mData.get(i).max.equals("")) {//没有最大值，最小值
                        mData.get(i).isHaveMeter = false;
                    } else {//有最大值，和最小值
                        if (ValidateUtil.isNumber(mData.get(i).min) && ValidateUtil.isNumber(mData.get(i).max)) {
                            mData.get(i).minNumber = Float.parseFloat(mData.get(i).min);
                            mData.get(i).maxNumber = Float.parseFloat(mData.get(i).max);
                            mData.get(i).isHaveMeter = true;
                        }
                    }
                }
            }
        }

        return mData;

    }

    /**
     * Shows a row in the units of the unit setting (RunEnvironmentSetting.bUnitModel true:
     * imperial), converted through DSUnit; units without a DSUnit row stay as sent.
     */
    private void toUnit(DataStreamUI ui) {
        // Rows without a unit are left as they came.
        if (TextUtils.isEmpty(ui.unit)) {
            return;
        }
        // Each numeric field is converted on its own, starting from a new DSUnit with the row's
        // unit as both names.
        String[] values = {ui.value, ui.min, ui.max};
        String unit = ui.unit;
        for (int i = 0; i < values.length; i++) {
            if (!ValidateUtil.isNumber(values[i])) {
                continue;
            }
            DSUnit dsUnit = new DSUnit(ui.unit, ui.unit, 1, 0);
            dsUnit.dsValue = Double.parseDouble(values[i]);
            if (RunEnvironmentSetting.bUnitModel) {
                DSUnit.metricToImperial(dsUnit);
                unit = dsUnit.imperialUnit;
            } else {
                DSUnit.imperialToMetric(dsUnit);
                unit = dsUnit.metricUnit;
            }
            // A value is rewritten only when the unit name changed, rounded to two places half-up
            // without trailing zeros; for example a converted 12.345 becomes "12.35" and 40.0
            // becomes "40".
            if (!unit.equals(ui.unit)) {
                values[i] = BigDecimal.valueOf(dsUnit.dsValue).setScale(2, RoundingMode.HALF_UP)
                        .stripTrailingZeros().toPlainString();
            }
        }
        // The shown unit comes from the last numeric field converted; if no field is numeric the
        // unit is kept.
        ui.value = values[0];
        ui.min = values[1];
        ui.max = values[2];
        ui.unit = unit;
    }

    private DataStreamAdapter.ViewHolder getViewHolder(int itemIndex) {
        // The child index is the row index minus the first visible position, for example row 7
        // with row 5 on top is child 2; it only works for rows on screen.
        int visiblePosition = mLv.getFirstVisiblePosition();
        View itemView = mLv.getChildAt(itemIndex - visiblePosition);
        return (DataStreamAdapter.ViewHolder)itemView.getTag();
    }

    /**
     * 判断当前索引所对应的item是否显示在当前屏幕中
     */
    private boolean isCurrentItemVisible(int index) {
        int firstItem = mLv.getFirstVisiblePosition();
        int lastItem = mLv.getLastVisiblePosition();
        return (firstItem <= index) && (index <= lastItem);
    }

    private void updateUI(DataStream dataStream) {
        // setDatas seeds the tap state of rows that a frame with buttons adds.
        mAdapter.setDatas(initDataStreamInfo(dataStream));

        mAdapter.notifyDataSetChanged();

        //只刷新当前显示在屏幕中的item
        for (int i = 0; i < mData.size(); i++) {
            if (isCurrentItemVisible(i)) {
                DataStreamAdapter.ViewHolder viewHolder = getViewHolder(i);
                viewHolder.mWaveLc.setTag(i);
                DataStreamUI mDataStreamUI = mData.get(i);
                String tvValueHtml = "<font size=\"38\" color=\"#58a1ff\">" + mDataStreamUI.value + "</font>" + "<font size=\"24\" color=\"#000000\">" + mDataStreamUI.unit + "</font>";
                viewHolder.tvValue.setText(Html.fromHtml(tvValueHtml));
                viewHolder.tvName.setText(mDataStreamUI.name);
                if (mDataStreamUI.isHaveMeter) {
                    if (mAdapter.isNeedShowMinMax) {
                        viewHolder.tvRange.setVisibility(View.VISIBLE);
                        // A value below min or above max is drawn in the warning color, for
                        // example 105 in [0 - 100]; the range text shows the parsed numbers.
                        try {
                            if (mDataStreamUI.valueNumber < mDataStreamUI.minNumber
                                    || mDataStreamUI.valueNumber > mDataStreamUI.maxNumber) {
                                //显示红色字体的值
                                String  tvValueHtmlWarning = "<font size=\"38\" color=\"#FF4081\">" + mDataStreamUI.value + "</font>" + "<font size=\"24\" color=\"#000000\">" + mDataStreamUI.unit + "</font>";
                                viewHolder.tvValue.setText(Html.fromHtml(tvValueHtmlWarning));
                            } else {
                                //显示蓝色的字体的值
                                String  tvValueHtmlNormal = "<font size=\"38\" color=\"#58a1ff\">" + mDataStreamUI.value + "</font>" + "<font size=\"24\" color=\"#000000\">" + mDataStreamUI.unit + "</font>";
                                viewHolder.tvValue.setText(Html.fromHtml(tvValueHtmlNormal));
                            }
                            viewHolder.tvRange.setText("[" + mDataStreamUI.minNumber + " - " + mDataStreamUI.maxNumber + "]");
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        viewHolder.tvRange.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.tvRange.setVisibility(View.GONE);
                }

                //能画波形时显示勾选框和波形图标
                if(mDataStreamUI.isHaveWave){
                    viewHolder.cb.setVisibility(View.VISIBLE);
                    viewHolder.ivGraph.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.cb.setVisibility(View.GONE);
                    viewHolder.ivGraph.setVisibility(View.GONE);
                }

                //有最大最小值时显示仪表图标
                if (mDataStreamUI.isHaveMeter) {
                    viewHolder.ivDashboard.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.ivDashboard.setVisibility(View.GONE);
                }

                //仪表的显示
                if (mAdapter.selectShowMeter.get(i) != null) {
                    //当前选择的项目显示的是仪表并且能够显示出仪表
                    if (mDataStreamUI.isHaveMeter && mAdapter.selectShowMeter.get(i)) {
                        viewHolder.mMeterCmv.setMaxMinValue(mDataStreamUI.minNumber, mDataStreamUI.maxNumber);
                        viewHolder.mMeterCmv.setProgress(mDataStreamUI.valueNumber, mDataStreamUI.unit);
                        viewHolder.tvValue.setVisibility(View.GONE);
                    } else {
                        viewHolder.tvValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.tvValue.setVisibility(View.VISIBLE);
                }

                //波形的渲染
                if (mAdapter.selectShowWaves.get(i) != null && mDataStreamUI.isHavaValueNumber) {
                    if (mAdapter.selectShowWaves.get(i)) {
                        showWave(i, viewHolder.mWaveLc, mDataStreamUI);
                    }
                }
            }
        }
        // While paused nothing more happens, so no request goes out and the chain stops until
        // pauseOrStartUpdateUI resumes it.
        if (!isPauseData) {
            if (screenDirection == 2) {
                mergeWaveChart();
            }
            if (!isLastFram) {//只要是不退出，就要不停发数据流给diagnose
                sendDataToDiagnose();
                // After a button press two further frames call notifyDataSetChanged before the
                // flag and counter are reset.
                if (isClickBottomButton) {
                    mAdapter.notifyDataSetChanged();
                    updateUICount++;
                    if (updateUICount == 2){
                        updateUICount = 0;
                        isClickBottomButton = false;
                    }
                }
            }
        }
    }

    /**
     * 自定义数据流，按钮功能。
     */
    private void refreshButton(DataStream dataStream) {
        if (dataStream.bHaveButton) {
            // The pending press is sent as request 1006 and reset to 11 first, so it is sent once.
            if (selectedButton != 11) {
                Bundle bundle = new Bundle();
                bundle.putInt("REQUEST", 1006);
                bundle.putByte("SELECT_BUTTON", selectedButton);
                selectedButton = 11;
                sendDataToDiagnose(bundle);
            }
            // Buttons are built only for the first frame that has them; later frames with buttons
            // keep these views.
            if (isFirstAddButton) {//防止多次重复添加按钮
                mHsvBottom.setVisibility(View.VISIBLE);
                addButtonLayout(dataStream.listButton);
            }
        } else {
            mHsvBottom.setVisibility(View.GONE);
        }
    }

    private void addButtonLayout(List<DataStream.DsButton> listButtonText) {
        mHsvBottom.removeAllViews();
        listButton.clear();
        LinearLayout llMain  = new LinearLayout(this);
        llMain.setOrientation(LinearLayout.HORIZONTAL);
        // Three buttons fit across, each a third of the screen width less 20, for example 1080
        // gives 340, with a 10 margin on the right.
        int buttonWidth = DensityUtil.getScreenWidth(this) / 3 - 20;
        for (int i = 0; i < listButtonText.size(); i++) {
            final Button btn = new Button(this);
            // The id is the button's position in the list, which onClick's default branch sends
            // back as the selected button.
            btn.setId(i);//设置id
            btn.setText(listButtonText.get(i).strContent);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);//设置字体
            btn.setTextColor(ContextCompat.getColor(this,R.color.gray_333));//设置字体颜色
            btn.setGravity(Gravity.CENTER);//设置字在按钮中的位置（居中显示）
            btn.setBackgroundResource(R.drawable.selector_layout_bg);//设置按钮背景颜色

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 0, 10, 0);
            llMain.addView(btn, lp);
            // Disabled buttons get no click listener, so they cannot set selectedButton.
            if (!listButtonText.get(i).bStatus) {
                btn.setEnabled(false);
                btn.setTextColor(ContextCompat.getColor(this,R.color.gray_999));
            } else {
                btn.setEnabled(true);
                btn.setTextColor(ContextCompat.getColor(this,R.color.gray_333));//设置字体颜色
                btn.setOnClickListener(this);
            }
            AddButton addButton = new AddButton();
            addButton.mButton = btn;
            addButton.name = listButtonText.get(i).strContent;
            addButton.status = listButtonText.get(i).bStatus;
            listButton.add(addButton);
        }
        mHsvBottom.addView(llMain);
        isFirstAddButton = false;
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener(){

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The window is taken only when scrolling stops, for example first 3 and last 11 gives
            // topItem 3 and itemsInView 9, and the next request asks for it.
            if (scrollState == SCROLL_STATE_IDLE) {
                topItem = view.getFirstVisiblePosition();
                itemsInView = view.getLastVisiblePosition() - topItem + 1;
            }
        }};

    private void transcribeDataStream(DataStream dataStream) {
        // The file name is fixed on the first frame of a recording; each frame is appended as one
        // JSON object followed by "***" as separator. Turning recording off resets this, so the
        // next recording writes a new file.
        if (isTranscribe) {
            if (isFirstCreateFile) {
                playbackFileName = "PB_" + RunEnvironmentSetting.vehicleNameReality + "_" + TimestampUtil.getNowTimestamp() + ".txt";
                isFirstCreateFile = false;
            }
            Gson gson = new Gson();
            PlaybackBean playbackBean = new PlaybackBean();
            List<PlaybackBean.DataBean> dataBeans = new ArrayList<PlaybackBean.DataBean>();
            String[] contents = dataStream.contents;
            // The loop count is the row count from before this frame is parsed, and an entry is
            // kept only when its name, value and unit strings exist.
            for (int i = 0; i < mData.size(); i++) {
                if (i * 5 + 2 < contents.length) {
                    PlaybackBean.DataBean dataBean = new PlaybackBean.DataBean();
                    dataBean.setName(contents[i * 5].replaceAll("\n", ""));
                    dataBean.setValue(contents[i * 5 + 1].replaceAll("\n", ""));
                    dataBean.setUnit(contents[i * 5 + 2].replaceAll("\n", ""));
                    dataBeans.add(dataBean);
                }
            }
            playbackBean.setData(dataBeans);
            //追加写入String
            HandleDataUtil.saveStrToFile(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_USERDATA_DATAPLAYBACK), playbackFileName, gson.toJson(playbackBean));
            HandleDataUtil.saveStrToFile(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_USERDATA_DATAPLAYBACK), playbackFileName, "***");
        } else {
            isFirstCreateFile = true;
        }
    }

    private void initView() {
        mWaveMergeChart = findViewById(R.id.lc_dia_datastream_merge_chart);

        mPauseIv = findViewById(R.id.iv_dia_datastream_bottom_pause);
        mTranscribeIv = findViewById(R.id.iv_dia_datastream_bottom_transcribe);
        mSavePDFIv = findViewById(R.id.iv_dia_datastream_bottom_save_pdf);
        mMergeIv = findViewById(R.id.iv_dia_datastream_bottom_merge);

        mLv = findViewById(R.id.lv_data_stream);
        mHsvBottom = findViewById(R.id.hsv_dia_datastram_bottom_add_button);

        // The shared context is pointed at this screen again in onResume and onNewIntent, since
        // other screens can change it.
        RunEnvironmentSetting.mContext = this;

        mTitle.tvTitle.setText(RunEnvironmentSetting.menuTitle);
        mData = new ArrayList<DataStreamUI>();
        // An empty adapter is in place here so the list exists before the first frame is parsed in
        // initUI.
        mAdapter = new DataStreamAdapter(this, mData);
        mLv.setAdapter(mAdapter);
    }

    private void initUI() {
        if (mDataStream.bHaveButton) {
            mHsvBottom.setVisibility(View.VISIBLE);
        }
        // initDataStreamInfo returns mData itself, so the new adapter works on the same list that
        // later frames edit.
        mData = initDataStreamInfo(mDataStream);
        mAdapter = new DataStreamAdapter(this, mData);
        mLv.setAdapter(mAdapter);
        mLv.setOnScrollListener(scrollListener);
        sendDataToDiagnose();
    }

    private void initListener() {
        mSavePDFIv.setOnClickListener(this);
        mTranscribeIv.setOnClickListener(this);
        mMergeIv.setOnClickListener(this);
        mPauseIv.setOnClickListener(this);
        mTitle.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed();
            }
        });
    }

    private void backPressed() {
        // In landscape back only returns to portrait and the stream goes on.
        if (screenDirection == 2) {
            changeScreenLayout();
        } else {
            try {
                // Setting both flags first stops updateUI from asking again and makes the receiver
                // drop frames.
                isPauseData = true;
                isLastFram = true;
                // The wait runs on the calling thread for 500 ms before request 1006 goes out with
                // 11 as the button value.
                Thread.sleep(500);
                //退出时也要通知diagnose停止发送数据
                Bundle bundle = new Bundle();
                bundle.putInt("REQUEST", 1006);
                bundle.putByte("SELECT_BUTTON", (byte)11);
                sendDataToDiagnose(bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The first call with an empty map, or a row without a buffer, makes a new buffer with one
     * point; a row that has one gets its axes set, gets the point and gets its chart data
     * replaced. Clearing the map on a button press makes every wave start again.
     */
    public void showWave(int itemIndex, LineChart lineChart, DataStreamUI dataStreamUI) {
        if (streamWaveTasks == null)
            streamWaveTasks = new HashMap<Integer, StreamWaveTask>();
        // 初始化表格
        if (streamWaveTasks.size() == 0) {
            StreamWaveTask streamWaveTask = new StreamWaveTask(lineChart, dataStreamUI);
            streamWaveTask.addEntry(lineChart, dataStreamUI.valueNumber);
            streamWaveTasks.put(itemIndex, streamWaveTask);
        } else if ((streamWaveTasks.get(itemIndex) != null)) {
            lineChart.setDrawBorders(true);
            XAxis xAxis = lineChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setGranularity(1.0f); // 设置最小间隔，防止当放大时，出现重复标签。
            xAxis.setLabelCount(10, false);
            xAxis.setGridColor(Color.GRAY); // 网格线的颜色.
            YAxis rightAxis = lineChart.getAxisRight();
            rightAxis.setEnabled(false);
            YAxis leftAxis = lineChart.getAxisLeft();
            leftAxis.setGridColor(Color.GRAY); // 网格线的颜色.
            Legend legend = lineChart.getLegend();
            legend.setEnabled(false);
            Description description = lineChart.getDescription();
            description.setEnabled(false);
            streamWaveTasks.get(itemIndex).addEntry(lineChart, dataStreamUI.valueNumber);
            lineChart.setData(streamWaveTasks.get(itemIndex).getLineData());
            lineChart.notifyDataSetChanged();
        } else {
                StreamWaveTask streamWaveTask = new StreamWaveTask(lineChart, dataStreamUI);
                streamWaveTask.addEntry(lineChart, dataStreamUI.valueNumber);
                streamWaveTasks.put(itemIndex, streamWaveTask);
        }
    }


    private void mergeWaveChart() {
        // The two rows are collected again each frame, so mMergeData.get(0) and get(1) expect
        // still exactly two checked rows.
        mMergeData.clear();
        for (int i = 0; i < mAdapter.selectCheckBoxs.size(); i++) {
            if (mAdapter.selectCheckBoxs.get(i) && mData.get(i).isHaveWave)  {
                mMergeData.add(mData.get(i));
            }
        }
        // 已有两条曲线时只追加新值，否则初始化合并图表
        if ((mWaveMergeChart.getData() != null) && mWaveMergeChart.getData().getEntryCount() > 1) {
            LineDataSet lineDataSet1 = (LineDataSet)(mWaveMergeChart.getData().getDataSetByIndex(0));
            LineDataSet lineDataSet2 = (LineDataSet)(mWaveMergeChart.getData().getDataSetByIndex(1));
            // 往set1,set2里添加一个新值
            if (mMergeData.get(0) != null) {
                // Each new point's x is the series' current length, for example a series with 40
                // points gets x 40; the y value is parsed again from the value string.
                Entry entry1 = new Entry(lineDataSet1.getEntryCount(), Float.parseFloat(mMergeData.get(0).value));
                mWaveMergeChart.getData().addEntry(entry1, 0);
                lineDataSet1.setLabel(mMergeData.get(0).name + "=[" + mMergeData.get(0).value + mMergeData.get(0).unit + "]");
            }
            if (mMergeData.get(1) != null) {
                Entry entry2 = new Entry(lineDataSet2.getEntryCount(), Float.parseFloat(mMergeData.get(1).value));
                mWaveMergeChart.getData().addEntry(entry2, 1);
                lineDataSet2.setLabel(mMergeData.get(1).name + "=[" + mMergeData.get(1).value + mMergeData.get(1).unit + "]");
            }
            // 集合改变信息.刷新
            mWaveMergeChart.getData().notifyDataChanged();
            // 调用chart的notify方法,刷新数据
            mWaveMergeChart.notifyDataSetChanged();
            /**
             *  //最多同时显示150个点
             */
            mWaveMergeChart.setVisibleXRangeMaximum(150);
            /**
             *  //将视图移动至给定绝对X索引
             */
            mWaveMergeChart.moveViewToX(mWaveMergeChart.getData().getEntryCount());
            // 移动到你数据的最新点
        } else {
            mWaveMergeChart.setDrawBorders(true);
            XAxis xAxis = mWaveMergeChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setGranularity(1.0f); // 设置最小间隔，防止当放大时，出现重复标签。
            xAxis.setLabelCount(10, false);
            xAxis.setGridColor(Color.GRAY); // 网格线的颜色.
            YAxis leftAxis = mWaveMergeChart.getAxisLeft();
            leftAxis.setTextColor(Color.RED);
            leftAxis.setGridColor(Color.GRAY);
            leftAxis.setDrawGridLines(true);
            leftAxis.setGranularityEnabled(true);
            YAxis rightAxis = mWaveMergeChart.getAxisRight();
            rightAxis.setTextColor(Color.BLUE);
            rightAxis.setGridColor(Color.GRAY); // 网格线的颜色.
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawZeroLine(false); //设置该AxisBase的零线绘制启用/禁用名为“drawZeroLine”的AxisBase。
            rightAxis.setGranularityEnabled(false);//如果可用于此轴，则设置为Y轴的自定义粒度。
            Legend legend = mWaveMergeChart.getLegend();
            legend.setTextColor(Color.BLACK);
            legend.setForm(Legend.LegendForm.LINE);
            legend.setWordWrapEnabled(true);//图例标签过多时自动换行
            legend.setTextSize(15f);
            Description description = mWaveMergeChart.getDescription();
            description.setEnabled(false);

            // The first row is red on the left axis and the second blue on the right, each started
            // with one point at x 0, and the legend shows name, value and unit.
            List<Entry> values = new ArrayList<Entry>();
            values.add(new Entry(0, mMergeData.get(0).valueNumber));
            LineDataSet dataSet1 = new LineDataSet(values, "");
            dataSet1.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet1.setDrawCircles(false);
            dataSet1.setDrawValues(false);
            dataSet1.setMode(LineDataSet.Mode.LINEAR);
            dataSet1.setColor(Color.RED);
            dataSet1.setLabel(mMergeData.get(0).name + "=[" + mMergeData.get(0).value + mMergeData.get(0).unit + "]");
            dataSet1.setLineWidth(1.0f);

            List<Entry> values2 = new ArrayList<Entry>();
            values2.add(new Entry(0, mMergeData.get(1).valueNumber));
            LineDataSet dataSet2 = new LineDataSet(values2, "");
            dataSet2.setAxisDependency(YAxis.AxisDependency.RIGHT);
            dataSet2.setDrawCircles(false);
            dataSet2.setDrawValues(false);
            dataSet2.setMode(LineDataSet.Mode.LINEAR);
            dataSet2.setColor(Color.BLUE);
            dataSet2.setLabel(mMergeData.get(1).name + "=[" + mMergeData.get(1).value + mMergeData.get(1).unit + "]");
            dataSet2.setLineWidth(1.0f);

            LineData data = new LineData(dataSet1, dataSet2);
            mWaveMergeChart.setData(data);
        }
    }

}
