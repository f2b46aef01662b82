/*
 * Lists the AppData entries returned by AppFileUtil.getAllAppLogFile in a grid backed by
 * CarAdapter3, where the user picks entries one by one or all at once. The chosen entries go back
 * to the calling screen as a result. Commit packs the adapter's three selection lists into the
 * result Intent under "car", "path" and "version" and finishes with RESULT_OK. The back arrow and
 * the back key both finish with RESULT_CANCELED and no data.
 */
package com.SoldeLor.nl100.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.CarAdapter3;
import com.SoldeLor.nl100.entity.AppData;
import com.SoldeLor.nl100.utils.AppFileUtil;
import com.SoldeLor.nl100.utils.LogUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ChooseCarActivity1 extends BaseActivity implements View.OnClickListener {
    private List<AppData> mData;
    private GridView mGv;
    private CarAdapter3 mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_car1);
        initView();
    }

    private void initView() {
        mGv = findViewById(R.id.gv_choose_car);
        mData = new ArrayList<AppData>();
        mTitle.tvTitle.setText(R.string.vehicle);
        mTitle.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        mData = new ArrayList<AppData>();
        // Reads the entries once, when the screen opens; the grid shows this snapshot and is not
        // refreshed while the screen is open.
        List<AppData> appLogFiles = AppFileUtil.getAllAppLogFile();
        mData.addAll(appLogFiles);
        LogUtil.dt("FFLL4","list_0:"+new Gson().toJson(appLogFiles));
        // The adapter gets the same list object, so it is also the adapter's backing data.
        mAdapter = new CarAdapter3(this, mData);
        mGv.setAdapter(mAdapter);
        // With nothing to choose, the grid and the select-all/commit bar are hidden and the
        // empty-state layout is shown instead, so commit cannot be pressed.
        if(mData.isEmpty()){
            findViewById(R.id.ll_no_data).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_opreate).setVisibility(View.GONE);
            mGv.setVisibility(View.GONE);
        }

        findViewById(R.id.iv_all_select).setOnClickListener(this);
        findViewById(R.id.iv_commit).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_all_select) {
            mAdapter.selectAll();

        } else if (id == R.id.iv_commit) {
            // All three lists come from the adapter's current selection. The caller reads them
            // back under the same three keys.
            ArrayList<String> selectedData = mAdapter.getSelectedData();
            ArrayList<String> selectedDataPath = mAdapter.getSelectedDataPath();
            ArrayList<String> selectedVersion = mAdapter.getSelectedVersion();
            Intent data = new Intent();
            data.putStringArrayListExtra("car", selectedData);
            data.putStringArrayListExtra("path", selectedDataPath);
            data.putStringArrayListExtra("version", selectedVersion);

            setResult(Activity.RESULT_OK, data);
            finish();
        }

    }
}
