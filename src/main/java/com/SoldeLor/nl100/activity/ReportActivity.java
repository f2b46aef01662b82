/*
 * Collects reports from the eight folders in FOLDERS order; each folder with entries gives one
 * expanded group of AppData items holding name and path. Titles and groups go to ReportAdapter,
 * which also gets the selection bar. The selection itself lives in the adapter: this screen only
 * toggles select-all, asks before deleting, shows the count from the adapter's listener and checks
 * the bar's visibility to decide whether back ends selecting or leaves.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.ReportAdapter;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.entity.AppData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Saved diagnosis reports, one group per report folder that holds files, newest first. A tap opens
 * a report; a long press switches to selecting, where the chosen reports can be deleted.
 */
public class ReportActivity extends BaseActivity implements View.OnClickListener {
    /** Report folders (AppFilePath types) and the titles of their groups. */
    private static final int[][] FOLDERS = {
            {AppFilePath.PATH_HUMZOR_USERDATA_REPORT_DTC, R.string.report_pdf_dtc_info},
            {AppFilePath.PATH_HUMZOR_USERDATA_REPORT_DATASTREAM, R.string.report_pdf_live_data},
            {AppFilePath.PATH_HUMZOR_USERDATA_REPORT_QUICKSCAN, R.string.dia_toolbar_quick_scan},
            {AppFilePath.PATH_HUMZOR_USERDATA_REPORT_VEHICLE, R.string.vehicle_info},
            {AppFilePath.PATH_HUMZOR_USERDATA_REPORT_ECUINFO, R.string.dia_toolbar_ecu_info},
            {AppFilePath.PATH_HUMZOR_USERDATA_REPORT_MIL, R.string.mil_status},
            {AppFilePath.PATH_HUMZOR_USERDATA_REPORT_IM, R.string.smog_check},
            {AppFilePath.PATH_HUMZOR_USERDATA_REPORT_BATTERY, R.string.battery_test}};
    private ReportAdapter mAdapter;
    private ViewGroup mRlSelect;
    private TextView mTvNum;
    /**
     * Select-all toggle; reset to false after a delete and when back ends selecting, so the next
     * tap on the icon selects all again.
     */
    private boolean mAllSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        mTitle.tvTitle.setText(R.string.report_pdf_title);
        mRlSelect = findViewById(R.id.rl_select);
        mTvNum = findViewById(R.id.tv_num);
        findViewById(R.id.iv_all_select).setOnClickListener(this);
        findViewById(R.id.iv_delete).setOnClickListener(this);
        mRlSelect.setVisibility(View.GONE);

        List<String> titles = new ArrayList<>();
        List<List<AppData>> data = new ArrayList<>();
        for (int[] folder : FOLDERS) {
            // listFiles is null for a missing folder. A null or empty result skips the folder, so
            // no title or group is added for it.
            File[] files = new File(AppFilePath.getPath(folder[0])).listFiles();
            if (files == null || files.length == 0) {
                continue;
            }
            // Newest first, by modification time.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            List<AppData> reports = new ArrayList<>();
            for (File file : files) {
                // Subfolders are left out, so a folder holding only subfolders still gets a title
                // and a group, with no items in it.
                if (!file.isFile()) {
                    continue;
                }
                AppData appData = new AppData();
                String name = file.getName();
                // Only the last extension is dropped: "report.2.pdf" shows as "report.2", and a
                // name without a dot is kept whole.
                appData.appName = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                appData.appPath = file.getAbsolutePath();
                reports.add(appData);
            }
            // Titles and groups are added together, so group index i always has title i.
            titles.add(getString(folder[1]));
            data.add(reports);
        }
        findViewById(R.id.tv_report_empty).setVisibility(titles.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter = new ReportAdapter(this, titles, data, mRlSelect);
        mAdapter.setOnCheckedNumChangeListener(num -> mTvNum.setText(getString(R.string.selected) + " " + num));
        ExpandableListView listView = findViewById(R.id.elv_report);
        listView.setAdapter(mAdapter);
        // Every group starts expanded.
        for (int i = 0; i < titles.size(); i++) {
            listView.expandGroup(i);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_all_select) {
            mAllSelected = !mAllSelected;
            if (mAllSelected) {
                mAdapter.allSelectCheckItem();
            } else {
                mAdapter.allUnSelectCheckItem();
            }
        } else if (v.getId() == R.id.iv_delete) {
            final CustomDialog dialog = new CustomDialog(this);
            dialog.show();
            dialog.setHintText(R.string.del_file_per);
            // Runs only after confirmation: the adapter deletes the checked reports and hides the
            // bar, and the toggle is reset to match.
            dialog.setLeftButton(R.string.dialog_yes, view -> {
                dialog.dismiss();
                mAdapter.delete();
                mAdapter.hideDelete();
                mAllSelected = false;
            });
            dialog.setRightButton(R.string.dialog_no, view -> dialog.dismiss());
        }
    }

    @Override
    public void onBackPressed() {
        // While the selection bar is shown, back clears the checks and hides the bar instead of
        // closing the screen.
        if (mRlSelect.getVisibility() == View.VISIBLE) {
            mAdapter.allUnSelectCheckItem();
            mAdapter.hideDelete();
            mAllSelected = false;
        } else {
            super.onBackPressed();
        }
    }
}
