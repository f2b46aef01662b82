/*
 * Shows a grid of diagnostic software entries for one vehicle category and starts the one the user
 * taps. A page gets its entries in one of two ways. If it was built from a car type, getData
 * rebuilds the list on each call from the localized root service JSON. If it was built from a
 * list, that list is kept as given. Either way the list is filtered, sorted by how often each
 * entry was launched (the counts are stored as JSON in preferences) and then shown. A tap opens a
 * JSON menu screen, or fills the static RunEnvironmentSetting fields and launches the entry once a
 * device link exists, first joining the VCI Wi-Fi and polling through mHandler if needed.
 */
package com.SoldeLor.nl100.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.activity.BaseActivity;
import com.SoldeLor.nl100.activity.CarActivity1;
import com.SoldeLor.nl100.activity.LoginActivity;
import com.SoldeLor.nl100.activity.MainActivity;
import com.SoldeLor.nl100.activity.SettingActivity;
import com.SoldeLor.nl100.adapter.MaintenanceAdapter1;
import com.SoldeLor.nl100.bean.RootBean;
import com.SoldeLor.nl100.bluetooth.ConnectServer;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.BroadcastReceiverConstant;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.controller.ResetEcu;
import com.SoldeLor.nl100.db.bean.Vehicle;
import com.SoldeLor.nl100.db.service.VehicleService;
import com.SoldeLor.nl100.utils.AppFileUtil;
import com.SoldeLor.nl100.utils.CheckRequestLocation;
import com.SoldeLor.nl100.utils.LangUtils;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.StringUtils;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.SoldeLor.nl100.wifi.WifiController;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MaintenanceFragments extends Fragment {
    /**
     * Message code for the Wi-Fi wait poll, used for both the first 2000 ms delay and each 500 ms
     * retry.
     */
    private final int MSG_WAIT_WIFI_CONNECT = 1;
    /**
     * Read from the "carType" argument. It stays empty when the page was built from a list, and
     * getData then leaves mData as it is.
     */
    private String mCarType;
    /**
     * Read from the "type" argument. getData compares it with MainActivity.TYPE_BATTERY_PACK to
     * decide whether to drop entries.
     */
    private int mType;
    private GridView mGv;
    private MaintenanceAdapter1 mAdapter;
    private LinearLayout mLlNoData;
    /**
     * getData changes this list in place (clear, add, remove, sort) instead of assigning a new
     * one, then calls notifyDataSetChanged on the adapter built from it.
     */
    private List<RootBean.MenuBean.SoftwareBean> mData;
    private boolean useJsonLog = true;
    private BaseActivity activity;
    /**
     * The last tapped position, read later by the Handler after the Wi-Fi wait. It is checked
     * against mData.size() there because getData may rebuild the list in the meantime.
     */
    private int selectAppDataPosition;


    public MaintenanceFragments() {
    }

    /**
     * The list is kept in a field, not in the arguments Bundle, so only "type" is stored as an
     * argument. With no car type set, getData keeps this list and only filters and sorts it.
     */
    public static MaintenanceFragments getInstance(List<RootBean.MenuBean.SoftwareBean> data, boolean useJsonLog, int type) {
        final MaintenanceFragments fragment = new MaintenanceFragments();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setData(data);
        fragment.setArguments(bundle);
        fragment.setUseJsonLog(useJsonLog);
        return fragment;
    }

    public void setUseJsonLog(boolean useJsonLog) {
        this.useJsonLog = useJsonLog;
    }

    public void setData(List<RootBean.MenuBean.SoftwareBean> data) {
        mData = data;
    }

    /**
     * Putting a car type in the arguments makes getData clear mData and rebuild it from the
     * service JSON on every call.
     */
    public static MaintenanceFragments getInstance(final String carType, int type) {
        final MaintenanceFragments fragment = new MaintenanceFragments();
        Bundle bundle = new Bundle();
        bundle.putString("carType", carType);
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maintenance1, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
            //避免 receiver was not registered
        }
        // Dropping all queued messages stops a pending Wi-Fi poll, so goDiagnose cannot fire after
        // the page has stopped.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void initView(final View view) {
        Bundle arguments = getArguments();
        // Arguments must be set before the view is created, as both getInstance factories do. A
        // bare default constructor leaves them null here.
        mCarType = arguments.getString("carType", "");//汽车型号
        mType = arguments.getInt("type", 0);

        mGv = view.findViewById(R.id.gv_maintenance_fragment);
        mLlNoData = view.findViewById(R.id.ll_no_data);
        view.findViewById(R.id.btn_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location check comes first, then login. A missing token opens LoginActivity
                // and ends the click.
                if (!CheckRequestLocation.checkRequestLocation(getActivity())) {
                    return;
                }
                if (TextUtils.isEmpty(FlApplication.sToken)) {
                    startActivity(new Intent(getContext(),LoginActivity.class));
                    return;
                }
                file = new File(AppFilePath.getPath(AppFilePath.ROOT_PATH) + File.separator + PreferencesUtil.getSerPreferences(getActivity()));

                AppFileUtil.checkBaseData(getActivity());
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a BaseActivity, because onStop and the item clicks call its receiver
        // and Wi-Fi methods through this field.
        activity = (BaseActivity) getActivity();
        // A page built from a car type got no list, so an empty one is created here for getData to
        // fill.
        if (mData == null) {
            mData = new ArrayList<>();
        }
        // The adapter must exist before getData runs below, because getData ends by calling
        // notifyDataSetChanged.
        mAdapter = new MaintenanceAdapter1(getActivity(), mData,useJsonLog);

        mGv.setAdapter(mAdapter);
        mGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectAppDataPosition = position;
                RootBean.MenuBean.SoftwareBean softwareBean = mData.get(position);
                // A JSON menu takes priority over diagDir. An entry with neither does nothing when
                // tapped.
                if (!StringUtils.isEmpty(softwareBean.getJsonMenu())) {
                    CarActivity1.actStart(getActivity(), softwareBean);
                } else if (!StringUtils.isEmpty(softwareBean.getDiagDir())) {
                    // The entry launches at once when a Bluetooth link is flagged or the run mode
                    // is not 0.
                    if (RunEnvironmentSetting.bluetoothConnection || SettingActivity.TYPE_RUN_MODE != 0) {
                        softwareBean = mData.get(position);
                        goDiagnose(softwareBean);
                    } else {
                        // Otherwise, with Wi-Fi link type 1 and a known VCI name, the fragment
                        // joins that network with WPA, listens for a cancel broadcast and starts
                        // polling. For example, a tap at t=0 is first checked at 2000 ms, then
                        // every 500 ms after that.
                        if (Config.LINK_TYPE == 1 && !StringUtils.isEmpty(ConnectServer.VCINAME)){
                            BaseActivity activity = (BaseActivity) getActivity();
                            activity.connectwifiten(ConnectServer.VCINAME, "<VCI_WIFI_PASSWORD>",
                                    WifiController.WifiCipherType.WIFICIPHER_WPA);
                            // From Android 13, a receiver registered at runtime must declare
                            // whether it is exported, so the flag is passed only on those
                            // versions.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                activity.registerReceiver(receiver, new IntentFilter(BroadcastReceiverConstant.WIFI_CONNECT_CANCEL), Context.RECEIVER_EXPORTED);
                            } else {
                                activity.registerReceiver(receiver, new IntentFilter(BroadcastReceiverConstant.WIFI_CONNECT_CANCEL));
                            }
                            // Removing any queued poll first means a second tap does not start a
                            // second polling chain.
                            mHandler.removeMessages(MSG_WAIT_WIFI_CONNECT);
                            mHandler.sendEmptyMessageDelayed(MSG_WAIT_WIFI_CONNECT,2000);
                        }else {
                            ToastUtil.showToast(getActivity(), R.string.toast_no_conn_vci);
                        }
                    }
                }
            }
        });
        getData();
    }

    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The poll succeeds when Config.LINK_TYPE is 1 and
            // RunEnvironmentSetting.bluetoothConnection is set. On success the wait dialog is
            // dismissed and the stored entry is launched.
            if (msg.what == MSG_WAIT_WIFI_CONNECT) {
                if (Config.LINK_TYPE == 1 && RunEnvironmentSetting.bluetoothConnection) {
                    ((BaseActivity)getActivity()).dismissDialog();
                    // If the stored position no longer fits the list, the code falls through and
                    // schedules another check.
                    if (selectAppDataPosition < mData.size()){
                        RootBean.MenuBean.SoftwareBean softwareBean = mData.get(selectAppDataPosition);
                        mHandler.removeMessages(MSG_WAIT_WIFI_CONNECT);
                        goDiagnose(softwareBean);
                        return true;
                    }
                }
                // The link is not ready yet, so the Handler checks again in 500 ms. The loop ends
                // only on success, the cancel broadcast or onStop.
                mHandler.sendEmptyMessageDelayed(MSG_WAIT_WIFI_CONNECT,500);
                return false;
            }
            return false;
        }
    });


    private void goDiagnose(RootBean.MenuBean.SoftwareBean softwareBean) {
        // While a diagnosis start is already flagged globally, further launches are ignored and no
        // counts change.
        if (RunEnvironmentSetting.isStartDiagnose) {
            LogUtil.it("SlipListLayout", "goDiagnos is is true");
            return;
        }
        // For example, a diagDir of "SCAN/BMW" gives the path <diagnosis root>/SCAN/BMW and a
        // diagnoseVehicleName of "BMW".
        File diagDir = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DIAGNOSIS) + File.separator + softwareBean.getDiagDir());
        FlApplication.isProtocolChecked = false;
        RunEnvironmentSetting.menuTitle = softwareBean.getName();
        RunEnvironmentSetting.mContext = getContext();
        RunEnvironmentSetting.vehicleNameReality = softwareBean.getName();
        RunEnvironmentSetting.DiagnosePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DIAGNOSIS) + File.separator + softwareBean.getDiagDir();
        RunEnvironmentSetting.diagnoseVehicleName = diagDir.getName();
        // The vehicle name falls back to the directory's last path segment. getVersion queries
        // with this value, so it must be set before that call below.
        RunEnvironmentSetting.vehicleName = TextUtils.isEmpty(softwareBean.getVehicleName()) ? diagDir.getName() : softwareBean.getVehicleName();
        RunEnvironmentSetting.vehicleRootId = "";
        RunEnvironmentSetting.brandID = softwareBean.getBrandID();

        // When appDir is present it replaces diagDir in DiagnosePath_new and DiagnoseCodeFlag.
        // DiagnosePath always keeps diagDir.
        if (TextUtils.isEmpty(softwareBean.getAppDir())) {
            RunEnvironmentSetting.DiagnosePath_new = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DIAGNOSIS) + File.separator + softwareBean.getDiagDir();
            RunEnvironmentSetting.DiagnoseCodeFlag = softwareBean.getDiagDir();
        } else {
            RunEnvironmentSetting.DiagnosePath_new = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DIAGNOSIS) + File.separator + softwareBean.getAppDir();
            RunEnvironmentSetting.DiagnoseCodeFlag = softwareBean.getAppDir();
        }

        LogUtil.dt("MaintenanceFragments", "data: " + RunEnvironmentSetting.DiagnosePath_new);
        // A failure in the version lookup or the ECU reset is only printed. The use count below is
        // still updated.
        try {
            getVersion();
            new ResetEcu(getActivity()).initReset();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The use-count key is diagDir with every "SCAN/" removed, plus the vehicle name or "".
        // For example, "SCAN/BMW" with vehicle "X5" gives "BMWX5". sortData builds the same key,
        // so the two must change together.
        String fileName = softwareBean.getDiagDir().replaceAll("SCAN/", "");
        String useCountJson = PreferencesUtil.getVechileUseCount(getContext());
        if (TextUtils.isEmpty(useCountJson)) {
            HashMap<String, Double> vechileUseCount = new HashMap<>();
            vechileUseCount.put(fileName + (softwareBean.getVehicleName() == null ? "" : softwareBean.getVehicleName()), 1.0);
            String jsonString = new Gson().toJson(vechileUseCount);
            PreferencesUtil.setVechileUseCount(getContext(), jsonString);
        } else {
            // Gson reads the numbers of an untyped HashMap as Double, which is why the values are
            // Double. For example, a stored {"BMWX5":2.0} becomes 3.0 after this launch. If
            // parsing fails, the stored counts are left untouched.
            HashMap<String, Double> vechileUseCount = null;
            try {
                vechileUseCount = new Gson().fromJson(useCountJson, HashMap.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (vechileUseCount != null) {
                String key = fileName + (softwareBean.getVehicleName() == null ? "" : softwareBean.getVehicleName());
                if (vechileUseCount.containsKey(key)) {
                    Double value = vechileUseCount.get(key);
                    vechileUseCount.put(key, value + 1);
                } else {
                    vechileUseCount.put(key, 1.0);
                }
                String jsonString = new Gson().toJson(vechileUseCount);
                PreferencesUtil.setVechileUseCount(getContext(), jsonString);
            }
        }
    }

    /**
     * 从数据库中查询车辆版本
     */
    private void getVersion() {
        try {
            // The lookup uses the serial preference, the vehicle name set in goDiagnose and the
            // language. The first match's version is used; with no match, the version stays 1.0.
            List<Vehicle> queryVehicleList = VehicleService.instance().queryVehicleToFileNameAndLanguage(PreferencesUtil.getSerPreferences(getActivity()),
                    RunEnvironmentSetting.vehicleName, AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE));
            double version = 1.0;
            if (queryVehicleList.size() > 0) {
                Vehicle vehicle = queryVehicleList.get(0);
                LogUtil.i("查询到的车辆：" + vehicle.toString());
                version = vehicle.getVersion();
            }
            // With no match this gives "1.000". Any exception leaves downCarVersion at its
            // previous value.
            RunEnvironmentSetting.downCarVersion = String.format("%.3f", version);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on each resume, so counts changed by a launch reorder the grid when
        // the user returns. Nothing happens while the fragment is detached.
        if (getActivity() != null) getData();
    }

    private void getData() {
        // A page made for a car type reads its software from the service JSON; a page given a
        // list keeps that list.
        if (!TextUtils.isEmpty(mCarType)) {
            mData.clear();
            String json = getJson();
            if (!TextUtils.isEmpty(json)) {
                List<RootBean.MenuBean> menu = new Gson().fromJson(json, RootBean.class).getMenu();
                LogUtil.dt("FOOF7","menuList.size:"+menu.size());
                for (RootBean.MenuBean menuBean : menu) {
                    String classic = menuBean.getClassic();
                    List<RootBean.MenuBean.SoftwareBean> software = menuBean.getSoftware();
                    for (RootBean.MenuBean.SoftwareBean softwareBean : software) {
                        // The classic check is on the menu, so every software entry of a
                        // non-matching menu is skipped. Entries with a jsonMenu need that file to
                        // exist and to pass ExistDiagDatabase on its path. All other entries are
                        // checked through the bean itself.
                        if (classic.contentEquals(mCarType)) {
                            if(!TextUtils.isEmpty(softwareBean.getJsonMenu())){
                                String filePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU)+ File.separator + softwareBean.getJsonMenu();
                                File file = new File(filePath);
                                if(!file.exists()){
                                    LogUtil.d("MaintenanceFragments","json file is not exist : " + filePath);
                                    continue;
                                }
                                if (true == AppFilePath.ExistDiagDatabase(filePath,"")){
                                    mData.add(softwareBean);
                                }
                            }else {
                                if (true == AppFilePath.ExistDiagDatabase(softwareBean,"")){
                                    mData.add(softwareBean);
                                }
                            }
                        }
                    }
                }
            }
        }

        // A battery-pack page removes only entries whose batteryPack is exactly "0". Entries with
        // "1", an empty value or no value are kept.
        if (mType == MainActivity.TYPE_BATTERY_PACK && mData != null) {
            LogUtil.dt("dong", "mType: " + mType + "  mData : " + new Gson().toJson(mData));
            Iterator<RootBean.MenuBean.SoftwareBean> iterator = mData.iterator();
            while (iterator.hasNext()) {
                RootBean.MenuBean.SoftwareBean software = iterator.next();
                if (!StringUtils.isEmpty(software.getBatteryPack()) && software.getBatteryPack().equals("0")) {
                    iterator.remove();
                }
            }
        }

        sortData();
        // The "no data" view appears only when nothing is left after filtering.
        mLlNoData.setVisibility(mData.size() > 0 ? View.GONE : View.VISIBLE);
        mAdapter.notifyDataSetChanged();
        LogUtil.dt("FYFY", "mData:" + new Gson().toJson(mData));
    }

    private void sortData() {
        LogUtil.dt("dong", "useCount数据： " + PreferencesUtil.getVechileUseCount(getContext()));
        String useCountJson = PreferencesUtil.getVechileUseCount(getContext());
        HashMap<String, Double> vechileUseCount = null;
        try {
            // Gson returns null for a null or empty preference string, and then no counts are
            // applied before sorting.
            vechileUseCount = new Gson().fromJson(useCountJson, HashMap.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (vechileUseCount != null) {
            try {
                // Only positive counts are copied onto entries. An entry without a key keeps
                // whatever useCount it already had.
                for (int i = 0; i < mData.size(); i++) {
                    if (!StringUtils.isEmpty(mData.get(i).getDiagDir())) {
                        String fileName = mData.get(i).getDiagDir().replaceAll("SCAN/", "");
                        String vehicleName = mData.get(i).getVehicleName() == null ? "" : mData.get(i).getVehicleName();
                        String key = fileName + vehicleName;
                        if (vechileUseCount.containsKey(key)) {
                            Double value = vechileUseCount.get(key);
                            int useCount = value.intValue();
                            if (useCount > 0) {
                                mData.get(i).setUseCount(useCount);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Entries are sorted by useCount, highest first. Collections.sort is stable, so equal
        // counts keep their earlier order. For example, counts 0, 3, 1 become 3, 1, 0.
        Collections.sort(mData, new Comparator<RootBean.MenuBean.SoftwareBean>() {
            @Override
            public int compare(RootBean.MenuBean.SoftwareBean t0, RootBean.MenuBean.SoftwareBean t1) {
                if (t0.getUseCount() < t1.getUseCount()) {
                    return 1;
                } else if (t0.getUseCount() == t1.getUseCount()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cancel broadcast drops every pending Handler message, which ends the Wi-Fi poll.
            // The receiver stays registered until onStop.
            if (intent.getAction().equals(BroadcastReceiverConstant.WIFI_CONNECT_CANCEL)) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    };

    private File file;

    public String getJson() {
        StringBuilder buffer = new StringBuilder();
        String lang = AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE);
        String filePath;
        // Only CN and TW have their own file names; every other language reads the EN file. A
        // missing language file also falls back to EN.
        if (lang.equals("CN") || lang.equals("TW")) {
            //json model 中包含的文件名+下划线 + 语言缩写
            filePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_AllService_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
        } else {
            filePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_AllService_" + "EN" + ".json"; // 英文使用大写
        }

        File file = new File(filePath);
        if (!file.exists()) {
            // 文件不存在，使用json默认名称
            filePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_AllService_" + "EN" + ".json"; // 英文使用大写
        }
        try {
            FileInputStream fis = new FileInputStream(filePath);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            String line;
            // Lines are appended without newline separators. An IOException keeps whatever was
            // read so far, which may be nothing, and that text still goes to LangUtils.getlangUI.
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String resultJson = LangUtils.getlangUI(buffer.toString());
        LogUtil.dt("FOOF6", "strjsom:" + resultJson);
        return resultJson;
    }

}
