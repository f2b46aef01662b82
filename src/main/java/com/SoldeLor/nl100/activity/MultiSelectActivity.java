/*
 * Shows a list of items to check and reports the choice to the diagnosis service as a bitmask.
 * Items come from a MultiSelect under GUIPARAM in the launching intent. The selection is kept both
 * in the adapter's checkbox state and in selectedItemBits, where item 0 is the high bit of byte 0.
 * With debugFlag 1 the screen works as a single choice: picking an item clears the others, Next is
 * enabled only while one item is chosen, and that index is sent as SINGLE_ITEM. Next sends request
 * 1002 with the bitmask; back sends request 1011, or after a restore it just closes.
 */
package com.SoldeLor.nl100.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.SoldeLor.nl100.DiagnoseInter;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.MultiSelectAdapter;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.entity.MultiSelect;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.MenuListPath;
import com.ble.api.DataUtil;

import java.util.Arrays;
import java.util.List;

public class MultiSelectActivity extends BaseActivity
        implements DiagnoseInter {
    HorizontalScrollView mHorizontalScrollView;
    TextView mTitleNameTv;//标题栏菜单标题
    ListView mContentLv;
    RelativeLayout mContentFaildRl;//显示失败信息
    ImageView mNextIv;//下一步按钮
    ImageView mSelectIv;//全选按钮
    LinearLayout mStoreBottomLl;
    /**
     * Set only in onRestoreInstanceState; after that, back closes the screen instead of sending a
     * request.
     */
    private boolean isErrorExit;
    /**
     * Packed selection: bit 7-(i%8) of byte i/8 marks item i as chosen.
     */
    private byte[] selectedItemBits;
    /**
     * Shown in the title as selected/total; single-choice mode does not change it.
     */
    private int selectedCount = 0;
    private int dataCount;
    private int debugFlag = 0;

    private List<String> mDatas;
    private MultiSelectAdapter multiSelectAdapter;
    /**
     * Index of the chosen item, -1 when none. It is sent only in single-choice mode.
     */
    private int singleNum = -1;

    /**
     * True while the select-all button will select all; false after a select-all, so the next
     * press clears.
     */
    private boolean isChecked = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_multiselect);
        mTitleNameTv = findViewById(R.id.tv_multiselect_title_name);
        mNextIv = findViewById(R.id.iv_diagnosis_multi_select_next);
        mSelectIv = findViewById(R.id.iv_diagnosis_multi_select);
        mContentLv = findViewById(R.id.lv_diagnosis_multiselect);
        mHorizontalScrollView = findViewById(R.id.hsv_multiselect_title);
        mContentFaildRl = findViewById(R.id.Rl_dia_multi_menu_faild);
        mStoreBottomLl = findViewById(R.id.ll_store_bottom);
        RunEnvironmentSetting.mContext = MultiSelectActivity.this;
        initData();
        initListener();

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
    protected void onDataAvailable(byte[] response) {
        super.onDataAvailable(response);
        super.interrupt(this, DataUtil.byteArrayToHex(response));
    }

    private void initData() {
        Bundle bd = this.getIntent().getExtras();
        MultiSelect param = (MultiSelect) bd.getSerializable("GUIPARAM");
        setTitlePath(param.title);
        debugFlag = param.debugFlag;
        if (debugFlag == 1) {
            mNextIv.setEnabled(false);
        }
        int dataNum = param.items;
        mDatas = Arrays.asList(param.contents);

        // Empty contents also get an adapter and a bitmask, so Next and select-all work on them.
        dataCount = mDatas.size();
        multiSelectAdapter = new MultiSelectAdapter(this, mDatas, debugFlag);
        mContentLv.setAdapter(multiSelectAdapter);
        // One byte per eight items plus one, sized from param.items: 10 items give 10/8+1 = 2
        // bytes, and 8 items also give 2.
        selectedItemBits = new byte[(dataNum / 8) + 1];
        mTitle.tvTitle.setText(selectedCount + "/" + dataCount);
    }

    /**
     * Clears every check and every bit, resets the count and the single choice, and lets the next
     * press select all again. In single-choice mode Next is disabled again.
     */
    private void setSelectUnItem() {
        multiSelectAdapter.selectUnAllItem();
        for (int i = 0; i < mDatas.size(); i++) {
            // Zeroes byte i/8 for each item, which clears every byte that holds an item's bit.
            selectedItemBits[(i / 8)] = 0;
        }
        isChecked = true;
        selectedCount = 0;
        mTitle.tvTitle.setText(selectedCount + "/" + dataCount);
        singleNum = -1;
        if (debugFlag == 1) {
            mNextIv.setEnabled(false);
        }
    }

    private void initListener() {
        mSelectIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In single-choice mode this button only clears.
                if (debugFlag == 1) {
                    setSelectUnItem();
                } else {
                    if (isChecked) {
                        multiSelectAdapter.selectAllItem();
                        for (int i = 0; i < mDatas.size(); i++) {
                            // Sets the item's own bit, so no bit beyond the last item is set.
                            selectedItemBits[(i / 8)] |= (byte) (0x80 >> (i % 8));
                        }
                        isChecked = false;
                        selectedCount = dataCount;
                        mTitle.tvTitle.setText(selectedCount + "/" + dataCount);
                    } else {
                        setSelectUnItem();
                    }
                }
            }
        });


        // Next sends the whole bitmask in both modes, plus SINGLE_SELECT and, in single-choice
        // mode, the chosen index.
        mNextIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.dt("数据个数验证", "所要传的数据个数--data.size==" + selectedItemBits.length);
                Bundle bundle = new Bundle();
                bundle.putInt("BUTTONID", 1);
                bundle.putInt("REQUEST", 1002);
                bundle.putByteArray("ITEM", selectedItemBits);
                if (debugFlag == 1) {
                    bundle.putBoolean("SINGLE_SELECT", true);
                    bundle.putInt("SINGLE_ITEM", singleNum);
                } else {
                    bundle.putBoolean("SINGLE_SELECT", false);
                }
                sendDataToDiagnose(bundle);
            }
        });
        mContentLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectCheckBoxs holds the adapter's checked state per position: a checked item
                // is unchecked, and an unchecked one is checked.
                if (multiSelectAdapter.selectCheckBoxs.get(position)) {

                    if (debugFlag == 1) {
                        multiSelectAdapter.only_Select(position);
                    } else {
                        multiSelectAdapter.selectItem(position, false);
                    }

                    // Example: position 10 gives index 1, bit 7-2 = 5, mask 0x20, and clearing
                    // ANDs byte 1 with 0xDF.
                    int index = position / 8;
                    int bit = 7 - position % 8;
                    int mask = 1 << bit;
                    mask = (mask & 0xff);
                    selectedItemBits[(index)] &= (~(byte) mask);

                    if (debugFlag == 1) {
                        // In single-choice mode, unchecking leaves nothing chosen, so the title
                        // shows 0 and Next is disabled.
                        mTitle.tvTitle.setText("0/" + dataCount);
                        singleNum = -1;
                        mNextIv.setEnabled(false);
                    } else {
                        selectedCount--;
                        mTitle.tvTitle.setText(selectedCount + "/" + dataCount);
                    }
                } else {
                    if (debugFlag == 1) {
                        multiSelectAdapter.only_Select(position);
                    } else {
                        multiSelectAdapter.selectItem(position, true);
                    }
                    int index = position / 8;
                    int bit = 7 - position % 8;
                    int mask = 1 << bit;
                    mask = (mask & 0xff);
                    // A single choice replaces the earlier one.
                    if (debugFlag == 1) {
                        clearSelectStatus();
                    }
                    // Set after the clear above, so in single-choice mode only this bit remains.
                    selectedItemBits[(index)] |= (byte) mask;
                    // Recorded in both modes, but sent only when debugFlag is 1.
                    singleNum = position;

                    if (debugFlag == 1) {
                        // debugFlag is 1 here, so the title reads 1/total.
                        mTitle.tvTitle.setText(debugFlag + "/" + dataCount);
                        mNextIv.setEnabled(true);
                    } else {
                        selectedCount++;
                        mTitle.tvTitle.setText(selectedCount + "/" + dataCount);
                    }
                }
            }
        });
    }

    /**
     * Adds the title to the shared path, then scrolls the title bar to its right end. post runs
     * the scroll after layout, so the newest entry is visible.
     */
    private void setTitlePath(String title) {
        MenuListPath.getInstance().addMenu(MultiSelectActivity.this, title);
        mTitleNameTv.setText(title);
        mHorizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                mHorizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    private void sendDataToDiagnose(Bundle bundle) {
        Intent intent = new Intent("com.SoldeLor.nl100.DiagnoseService.RECEIVER");
        intent.setPackage(getPackageName());
        // Tag 40 marks requests from this screen, where the menu screen sends 0.
        bundle.putInt("where_are_you_from", 40);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    /**
     * After a restore, back closes the screen. Otherwise it only sends request 1011, and the
     * screen stays open.
     */
    private void backPressed() {
        if (isErrorExit) {
            super.onBackPressed();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("REQUEST", 1011);
        sendDataToDiagnose(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RunEnvironmentSetting.mContext = MultiSelectActivity.this;
    }

    public void clearSelectStatus() {
        for (int i = 0; i < selectedItemBits.length; i++) {
            // ANDing with 0 zeroes every byte, including bytes past the last item.
            selectedItemBits[i] = (byte) (selectedItemBits[i] & 0x00);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reached when Android recreates the activity from saved state, and the selection is
        // treated as lost. The list, title bar and bottom bar are hidden, the failure view is
        // shown, the path is cleared and request 1003 is sent. isErrorExit is set before
        // backPressed so that the call closes the screen.
        super.onRestoreInstanceState(savedInstanceState);
        mContentLv.setVisibility(View.GONE);
        mHorizontalScrollView.setVisibility(View.GONE);
        mStoreBottomLl.setVisibility(View.GONE);
        mContentFaildRl.setVisibility(View.VISIBLE);
        MenuListPath.getInstance().removeMenuPathData();
        isErrorExit = true;
        Bundle msg = new Bundle();
        msg.putInt("REQUEST", 1003);
        sendDataToDiagnose(msg);
        LogUtil.d("GUI_REQ", "MultiSelectActivityMultiSelectActivity");
        backPressed();
    }
}
