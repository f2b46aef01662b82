/*
 * Builds a grid of apps from two sources, one read by AppFileUtil.getAllAppFile and one read from
 * a per-language service JSON file, and lets the user select and delete them. initData rebuilds
 * the shared mData list and a fresh adapter on every onStart and onResume, and it also resets the
 * select-all toggle. The delete button shows a confirmation dialog. A yes hands mData, the
 * adapter's selection map and the vehicle service to DeleteTask, which trims the list on the UI
 * thread, deletes folders and vehicle rows in the background, then refreshes the grid. A confirmed
 * delete also raises sAppChange on three other fragments.
 */
package com.SoldeLor.nl100.fragment;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.AppManageAdapter;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.CommCache;
import com.SoldeLor.nl100.db.bean.Vehicle;
import com.SoldeLor.nl100.db.service.VehicleService;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.entity.AppData;
import com.SoldeLor.nl100.utils.AppFileUtil;
import com.SoldeLor.nl100.utils.ApplyPermissionsUtil;
import com.SoldeLor.nl100.utils.FileUtils;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppFragment extends Fragment implements View.OnClickListener {

    public static boolean isLongPressed;
    private GridView mGv;
    private ImageView mIvEmpty;
    private AppManageAdapter mAdapter;
    /**
     * Shared list backing the grid: the adapter gets this same instance, and DeleteTask removes
     * entries from it directly.
     */
    private List<AppData> mData = new ArrayList<>();
    /**
     * Select-all toggle state: true means the next select-all tap selects every item, false means
     * it clears them.
     */
    private boolean mFlag = true;
    private RelativeLayout mRlSelect;
    private TextView mTvSelect;
    private CustomDialog mDialog;
    /**
     * Device serial read in onActivityCreated and used by delDbData to limit which vehicle rows
     * are deleted.
     */
    private String mSerial;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSerial = PreferencesUtil.getSerPreferences(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        initData();
    }

    /**
     * Clears and refills mData, then replaces the adapter, so every call shows the current file
     * and service state from scratch.
     */
    private void initData() {
        mData.clear();
        mTvSelect.setText(getString(R.string.selected));
        // Request code 102 goes to the permission helper; the list below is built straight after
        // this call in the same pass.
        ApplyPermissionsUtil.checkRequestPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, 102);
        List<AppData> deviceApps = AppFileUtil.getAllAppFile(true);
        // For example, if ROOT_LANGUAGE gives "FR", the name is root_Serveice_FR.json in the
        // scan-menu folder.
        String rootServiceFilePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU)
                + File.separator + "root_Serveice_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
        // Fall back to the English service list when no localized one exists
        List<AppData> serviceApps = AppFileUtil.getSpacialFile2(new File(rootServiceFilePath).exists() ? rootServiceFilePath :
                AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_Serveice_EN.json");
        // On ND501CV products the device-file apps are narrowed to the names in the
        // comma-separated bind list, while the service list (serviceApps) is always appended
        // unfiltered.
        // If the bind list yields no names, every app is shown.
        if (CommCache.getProduct(FlApplication.sInstance).startsWith("ND501CV")) {
            List<String> bindList = new ArrayList<>();
            // Example: a bind string " A, ,B" splits into " A", " " and "B", and the trim and
            // empty check leave bindList as A and B.
            String[] bindMembers = CommCache.getPublicBindMember(FlApplication.sInstance,
                    PreferencesUtil.getSerPreferences(FlApplication.sInstance)).split(",");
            if (bindMembers.length > 0) {
                for (String s : bindMembers) {
                    if (!TextUtils.isEmpty(s.trim())) {
                        bindList.add(s.trim());
                    }
                }
            }
            if (bindList.isEmpty()) {
                mData.addAll(deviceApps);
            } else {
                // Device apps keep their own order, and names must match exactly and
                // case-sensitively; the break stops a name listed twice in bindList from adding
                // the same app twice.
                for (AppData ad : deviceApps) {
                    for (String bindSoftName : bindList) {
                        if (ad.appName.equals(bindSoftName)) {
                            mData.add(ad);
                            break;
                        }
                    }
                }
            }
            mData.addAll(serviceApps);
        } else {
            mData.addAll(deviceApps);
            mData.addAll(serviceApps);
        }
        // A new adapter is made on each rebuild, and its listener rewrites the label as the
        // "selected" text plus the current checked count.
        mAdapter = new AppManageAdapter(getActivity(), R.layout.item_datamanage_app,
                mData, mRlSelect);
        mAdapter.setOnCheckedNumChangeListener(new AppManageAdapter.OnCheckedNumChangeListener() {
            @Override
            public void onCheckedNumChange(int checkedNum) {
                mTvSelect.setText(getString(R.string.selected) + " " + checkedNum);
            }
        });
        mGv.setAdapter(mAdapter);
        // Reset alongside the fresh adapter so the next select-all tap selects everything.
        mFlag = true;
        // With no apps, the empty image replaces both the grid and the selection bar;
        // onPostExecute repeats this same toggle after a delete.
        if (mData.isEmpty()) {
            mGv.setVisibility(View.GONE);
            mIvEmpty.setVisibility(View.VISIBLE);
            mRlSelect.setVisibility(View.GONE);
        } else {
            mGv.setVisibility(View.VISIBLE);
            mIvEmpty.setVisibility(View.GONE);
            mRlSelect.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true as soon as any entry's appVehicleName has the same characters as str; an empty
     * list gives false.
     */
    private boolean repeat(List<AppData> list, String str) {
        for (int i = 0; i < list.size(); i++) {
            if (str.contentEquals(list.get(i).appVehicleName)) {
                return true;
            }
        }
        return false;
    }

    private void initView(View view) {
        mGv = view.findViewById(R.id.gv_app_fragment);
        mRlSelect = view.findViewById(R.id.rl_select);
        mIvEmpty = view.findViewById(R.id.iv_empty);
        mTvSelect = view.findViewById(R.id.tv_num);
        view.findViewById(R.id.iv_all_select).setOnClickListener(this);
        view.findViewById(R.id.iv_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_all_select:
                // Alternates between selecting and clearing all items on each tap, and then
                // redraws the grid.
                if (mFlag) {
                    mAdapter.allSelectCheckItem();
                    mFlag = false;
                } else {
                    mAdapter.allUnSelectCheckItem();
                    mFlag = true;
                }
                mAdapter.notifyDataSetChanged();
                mAdapter.dataManagementShowAllView();
                break;
            case R.id.iv_delete:
                // The selection map is read as keyed by grid position, from 0 up to its size minus
                // one.
                Map<Integer, Boolean> hashMap = AppManageAdapter.getIsSelected();
                boolean anySelected = false;
                for (int i = 0; i < hashMap.size(); i++) {
                    if (hashMap.get(i)) {
                        anySelected = true;
                    }
                }
                // With nothing selected the tap does nothing, and no dialog appears.
                if (anySelected) {
                    // The dialog is created once and reused, and the isShowing check stops a
                    // second tap from setting it up again while it is open.
                    if (mDialog == null) {
                        mDialog = new CustomDialog(getActivity());
                    }
                    if (!mDialog.isShowing()) {
                        mDialog.setCancelable(false);
                        mDialog.show();
                        mDialog.setHintText(R.string.del_file_per);
                        mDialog.setLeftButton(R.string.dialog_yes, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The live mData and selection map are passed in, so the task's
                                // removals show up in this fragment's list.
                                new DeleteTask(mData, hashMap, mAdapter, VehicleService.instance()).execute();
                                mDialog.cancel();
                                // Raised right after the task starts so the other fragments know
                                // the app set has changed.
                                BrandFragment.sAppChange = true;
                                ECUFragment.sAppChange = true;
                                SpecialFragment.sAppChange = true;
                            }
                        });
                        mDialog.setRightButton(R.string.dialog_no, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialog.cancel();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Always returns true, whatever the fragment's state.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Takes the selected apps out of the list on the UI thread, deletes their folders and matching
     * vehicle records off it, then refreshes the grid and the empty-state views.
     */
    class DeleteTask extends AsyncTask<Void, Void, Void> {
        List<AppData> appsList;
        Map<Integer, Boolean> hashMap;
        AppManageAdapter adapter;
        VehicleService dao;
        List<AppData> selectedApps = new ArrayList<>();

        DeleteTask(List<AppData> appsList, Map<Integer, Boolean> hashMap, AppManageAdapter adapter, VehicleService dao) {
            this.appsList = appsList;
            this.hashMap = hashMap;
            this.adapter = adapter;
            this.dao = dao;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Positions are read before anything is removed, because removal shifts indices. For
            // example, with [a,b,c,d] and positions 1 and 3 selected, selectedApps becomes [b,d]
            // and the list is left as [a,c].
            for (int i = 0; i < appsList.size(); i++) {
                if (hashMap.get(i)) {
                    selectedApps.add(appsList.get(i));
                }
            }
            // This removes from the same list the adapter and mData share, on the UI thread that
            // draws the grid, and tells the grid, so onPostExecute can test mData directly.
            appsList.removeAll(selectedApps);
            adapter.setNotifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Works only on the snapshot in selectedApps, so the grid's list is not touched off
            // the UI thread.
            Iterator<AppData> iterator = selectedApps.iterator();
            while (iterator.hasNext()) {
                AppData softData = iterator.next();
                // Each app's files live in a folder named after appName under PATH_HUMZOR_SCAN.
                File deleteFile = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN) + File.separator + softData.appName);
                FileUtils.DeleteFile(deleteFile);
                // Database cleanup follows the folder deletion for each app, one app at a time.
                delDbData(softData.appName);
                // Each handled app is dropped from the snapshot, so selectedApps is empty when the
                // loop ends.
                iterator.remove();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Clears every check once the deletion finishes, and mFlag is set back so the next
            // select-all tap selects all.
            adapter.allUnSelectCheckItem();
            mFlag = true;
            adapter.setNotifyDataSetChanged();
            if (mData.isEmpty()) {
                mGv.setVisibility(View.GONE);
                mIvEmpty.setVisibility(View.VISIBLE);
                mRlSelect.setVisibility(View.GONE);
            } else {
                mGv.setVisibility(View.VISIBLE);
                mIvEmpty.setVisibility(View.GONE);
                mRlSelect.setVisibility(View.VISIBLE);
            }
        }

        private void delDbData(String appName) {
            // Only vehicle rows for this device serial, this app name and the current language
            // (ROOT_LANGUAGE) are removed.
            for (Vehicle vehicle : dao.queryVehicleToFileNameAndLanguage(mSerial, appName,
                    AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE))) {
                // Logs each vehicle row before it is removed.
                LogUtil.i("删除的车辆：" + vehicle.toString());
                dao.deleteVehicle(vehicle);
            }
        }
    }
}
