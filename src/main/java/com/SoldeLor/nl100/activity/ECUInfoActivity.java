/*
 * Shows an EcuInfo from the GUIPARAM extra as name and value rows in a ListView. Subclasses reuse
 * the layout, mContentLv, mTitleNameTv and showRows. Back does not finish the screen but sends key
 * 11 with source 4 through sendDataToDiagnose.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.SoldeLor.nl100.DiagnoseInter;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.CommonAdapter;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.entity.EcuInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * ECU information (engine function 50): name and value rows. Back tells the engine
 * (where_are_you_from 4, key 11), which then shows the menu again.
 */
public class ECUInfoActivity extends BaseActivity implements DiagnoseInter {
    protected ListView mContentLv;
    protected TextView mTitleNameTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_list);
        mContentLv = findViewById(R.id.lv_list);
        mTitleNameTv = findViewById(R.id.tv_list_title);
        mTitle.tvTitle.setText(RunEnvironmentSetting.menuTitle);
        mTitle.ivBack.setOnClickListener(v -> onBackPressed());
        RunEnvironmentSetting.mContext = this;
        EcuInfo info = (EcuInfo) getIntent().getSerializableExtra("GUIPARAM");
        if (info != null) {
            mTitleNameTv.setText(info.title);
            List<String[]> rows = new ArrayList<>();
            // contents holds names and values in turn: ["VIN", "X", "SW", "1.0"] gives the rows
            // VIN/X and SW/1.0. An odd last entry has no value and is dropped, and a null array
            // gives no rows.
            for (int i = 0; info.contents != null && i + 1 < info.contents.length; i += 2) {
                rows.add(new String[]{info.contents[i], info.contents[i + 1]});
            }
            showRows(rows);
        }
    }

    /** Shows name and value rows. */
    protected void showRows(List<String[]> rows) {
        mContentLv.setAdapter(new CommonAdapter<String[]>(this, R.layout.item_name_value, rows) {
            @Override
            public void convert(ViewHolder holder, String[] item, int position) {
                ((TextView) holder.getView(R.id.tv_item_name)).setText(item[0]);
                ((TextView) holder.getView(R.id.tv_item_value)).setText(item[1]);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts RunEnvironmentSetting.mContext back on this screen when it returns to the front.
        RunEnvironmentSetting.mContext = this;
    }

    /**
     * No super call: the screen is not finished here, only the key is sent.
     */
    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putByte("SELECT_BUTTON", (byte) 11);
        sendDataToDiagnose(4, bundle);
    }
}
