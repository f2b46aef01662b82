/*
 * Builds the account screen, where the user sees who is signed in, the serial and the unit
 * setting, and opens related screens from it. onCreateView inflates the layout and wires the rows
 * through initView, onActivityCreated caches the host as BaseActivity, and onResume refreshes the
 * labels from preferences through initData. onClick routes each row. Navigation rows first drop
 * the VCI Wi-Fi link when LINK_TYPE is 1, the unit row edits the setting in a dialog, the
 * base-data reset wipes local data on a worker thread, and logout clears the session. State is
 * shared through static fields: Config.LINK_TYPE, Config.VERSION_TYPE,
 * RunEnvironmentSetting.bluetoothConnection and FlApplication.sToken.
 */
package com.SoldeLor.nl100.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.activity.BaseActivity;
import com.SoldeLor.nl100.activity.InitializationActivity;
import com.SoldeLor.nl100.activity.LoginActivity;
import com.SoldeLor.nl100.activity.SelectSerialActivity;
import com.SoldeLor.nl100.activity.SettingActivity;
import com.SoldeLor.nl100.activity.UpdateActivity;
import com.SoldeLor.nl100.activity.UserInfoActivity;
import com.SoldeLor.nl100.activity.VehicleManagementActivity;
import com.SoldeLor.nl100.bean.PersonDao;
import com.SoldeLor.nl100.bean.UnitType;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.CommCache;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.utils.AppFileUtil;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.NetworkUtils;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.ToastUtil;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class MeFragment extends Fragment implements View.OnClickListener {
    private TextView mTvUsername;
    private TextView tv_login_status;
    private TextView mTvSerial;
    private TextView mTvUnit;
    private TextView mTvVersionType;
    private int mType;
    /**
     * Host activity, cast once in onActivityCreated. The click branches call showDialog and
     * disConnectWifi on it directly, so it is null until that callback has run.
     */
    private BaseActivity activity;
    /**
     * Kept as a field because initData sets this row's visibility on every resume, depending on
     * the account type.
     */
    private LinearLayout ll_switch_serial;

    /**
     * Factory that stores the type in the fragment arguments under "type". initView reads it back
     * with 6 as the default, so a fragment built with the plain constructor gets 6.
     */
    public static MeFragment getInstance(int type) {
        MeFragment instance = new MeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        instance.setArguments(bundle);
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        LogUtil.dt("FFKKL", "token:" + FlApplication.sToken);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast needs the host to extend BaseActivity; any other host fails here with a
        // ClassCastException.
        activity = (BaseActivity) getActivity();
    }

    /**
     * Runs from onCreateView, before onActivityCreated, so it touches only views and arguments and
     * never the activity field.
     */
    private void initView(View view) {
        mType = getArguments().getInt("type", 6);
        mTvUsername = view.findViewById(R.id.tv_username);
        tv_login_status = view.findViewById(R.id.tv_login_status);
        mTvSerial = view.findViewById(R.id.tv_serial);
        mTvUnit = view.findViewById(R.id.tv_unit);
        mTvVersionType = view.findViewById(R.id.tv_version_type);
        ll_switch_serial = view.findViewById(R.id.ll_switch_serial);
        LinearLayout ll_vehicle_management = view.findViewById(R.id.ll_vehicle_management);
        ll_vehicle_management.setOnClickListener(this);
        // The vehicle management and upgrade rows keep their listener but start out GONE, so they
        // receive no clicks while hidden.
        ll_vehicle_management.setVisibility(View.GONE);
        LinearLayout ll_upgrade = view.findViewById(R.id.ll_upgrade);
        ll_upgrade.setOnClickListener(this);
        ll_upgrade.setVisibility(View.GONE);
        view.findViewById(R.id.ll_unit).setOnClickListener(this);
        view.findViewById(R.id.ll_settings).setOnClickListener(this);
        view.findViewById(R.id.ll_switch_serial).setOnClickListener(this);
        view.findViewById(R.id.iv_userinfo).setOnClickListener(this);
        view.findViewById(R.id.ll_basedata_reset).setOnClickListener(this);
        LinearLayout ll_version_type = view.findViewById(R.id.ll_version_type);
        LinearLayout ll_logout = view.findViewById(R.id.ll_logout);
        ll_logout.setOnClickListener(this);
        // The version-type row and its divider are hidden as well, so mTvVersionType is not seen.
        ll_version_type.setVisibility(View.GONE);
        view.findViewById(R.id.view_divide1).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here rather than once at creation lets the labels pick up login, serial or
        // unit changes made on screens opened from this one.
        initData();
    }

    /**
     * Account type 1 identifies the user by serial alone: the upper-cased serial becomes the name
     * and the serial-switch row is hidden. Any other type shows the account name plus a line of
     * product name and serial; a product " Pro " with serial "123" gives "Pro|123", because trim
     * strips the spaces. In both branches the status text reads login when the identifying value
     * is empty and logout otherwise.
     */
    private void initData() {
        String serial = PreferencesUtil.getSerPreferences(getActivity());
        String account;
        if (PreferencesUtil.getAccountType(getActivity()) == 1) {
            ll_switch_serial.setVisibility(View.GONE);
            mTvUsername.setText(serial.toUpperCase());
            if (TextUtils.isEmpty(serial)) {
                tv_login_status.setText(R.string.login);
            } else {
                tv_login_status.setText(R.string.logout);
            }
        } else {
            ll_switch_serial.setVisibility(View.VISIBLE);
            account = PreferencesUtil.getAccountPreferences(getActivity());
            String productName = PreferencesUtil.getProductName(getActivity());
            mTvSerial.setText(productName.trim() + "|" + serial);
            mTvUsername.setText(account);
            if (TextUtils.isEmpty(account)) {
                tv_login_status.setText(R.string.login);
            } else {
                tv_login_status.setText(R.string.logout);
            }
        }
        // Unit type 0 shows imperial and any other value shows metric, matching the item order in
        // showUnitDialog.
        mTvUnit.setText(CommCache.getUnitType(getActivity()) == 0 ? R.string.imperial : R.string.metric);
    }

    @Override
    public void onClick(View v) {
        // Navigation branches drop the VCI Wi-Fi link before starting their activity. The unit and
        // version-type branches open a dialog in place and leave the link as it is.
        switch (v.getId()) {
            case R.id.ll_switch_serial: {
                // Only when LINK_TYPE is 1 and isOnVciWifi() is true: show the progress dialog,
                // drop the Wi-Fi link, clear the Bluetooth flag, then block the UI thread for 300
                // ms before opening the next screen. onPause dismisses the dialog. The same
                // sequence precedes the other navigation cases.
                if (Config.LINK_TYPE == 1 && NetworkUtils.isOnVciWifi()) {
                    activity.showDialog();
                    activity.disConnectWifi();
                    RunEnvironmentSetting.bluetoothConnection = false;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                startActivity(new Intent(getActivity(), SelectSerialActivity.class));
                break;
            }
            case R.id.ll_unit: {
                showUnitDialog();
                break;
            }
            case R.id.ll_vehicle_management: {
                if (Config.LINK_TYPE == 1 && NetworkUtils.isOnVciWifi()) {
                    activity.showDialog();
                    activity.disConnectWifi();
                    RunEnvironmentSetting.bluetoothConnection = false;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                startActivity(new Intent(getActivity(), VehicleManagementActivity.class));
                break;
            }

            case R.id.ll_upgrade: {
                if (Config.LINK_TYPE == 1 && NetworkUtils.isOnVciWifi()) {
                    activity.showDialog();
                    activity.disConnectWifi();
                    RunEnvironmentSetting.bluetoothConnection = false;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                startActivity(new Intent(getActivity(), UpdateActivity.class));
                break;
            }
            case R.id.ll_version_type: {
                showVersionTypeDialog();
                break;
            }
            case R.id.ll_settings:
                if (Config.LINK_TYPE == 1 && NetworkUtils.isOnVciWifi()) {
                    activity.showDialog();
                    activity.disConnectWifi();
                    RunEnvironmentSetting.bluetoothConnection = false;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;

            case R.id.iv_userinfo: {
                if (Config.LINK_TYPE == 1 && NetworkUtils.isOnVciWifi()) {
                    activity.showDialog();
                    activity.disConnectWifi();
                    RunEnvironmentSetting.bluetoothConnection = false;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                startActivity(new Intent(getActivity(), UserInfoActivity.class));
                break;
            }

            // This branch drops the link without showing the progress dialog; the dialog appears
            // only after the user confirms the reset.
            case R.id.ll_basedata_reset: {
                if (Config.LINK_TYPE == 1 && NetworkUtils.isOnVciWifi()) {
                    activity.disConnectWifi();
                    RunEnvironmentSetting.bluetoothConnection = false;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // With no network the reset is refused with a toast, and no file or record is
                // deleted.
                if (NetworkUtils.isNetWorkAvailable(activity)) {
                    // The dialog is shown first and then configured. With cancelling disabled,
                    // only its two buttons close it.
                    final CustomDialog dialog = new CustomDialog(getActivity());
                    dialog.show();
                    dialog.setCancelable(false);
                    dialog.setHintText(getString(R.string.basedata_reset_tip));
                    dialog.setLeftButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            dialog.cancel();
                        }
                    });
                    dialog.setRightButton(R.string.okay, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();

                            // This disconnect depends only on LINK_TYPE, not on isOnVciWifi, and
                            // looks the activity up again with a null check. Any exception is
                            // printed and the reset carries on.
                            if (Config.LINK_TYPE == 1) {
                                try {
                                    BaseActivity activity = (BaseActivity) getActivity();
                                    if (activity != null) {
                                        activity.disConnectWifi();
                                        RunEnvironmentSetting.bluetoothConnection = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (MeFragment.this.activity != null) {
                                MeFragment.this.activity.showDialog();
                            }
                            // File and database deletion run on a worker thread so the UI thread
                            // stays free while the progress dialog shows. The same thread then
                            // dismisses the dialog and opens InitializationActivity.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Deletion of PATH_HUMZOR_SCAN_MENU is skipped when nothing exists there.
                                    File file = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU));
                                    if (file.exists()) {
                                        AppFileUtil.delFile(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU));
                                    }
                                    PersonDao dao = new PersonDao(MeFragment.this.activity);
                                    // Only the person records tied to the serial currently stored
                                    // in preferences are removed.
                                    dao.deleteAll(PreferencesUtil.getSerPreferences(MeFragment.this.activity));
                                    MeFragment.this.activity.dismissDialog();
                                    MeFragment.this.activity.startActivity(new Intent(MeFragment.this.activity, InitializationActivity.class));
                                }
                            }).start();
                        }
                    });
                } else {
                    ToastUtil.showToast(getActivity(), getResources().getString(R.string.network_connection_hint));
                }
                break;
            }
            case R.id.ll_logout:
                if (Config.LINK_TYPE == 1 && NetworkUtils.isOnVciWifi()) {
                    activity.showDialog();
                    activity.disConnectWifi();
                    RunEnvironmentSetting.bluetoothConnection = false;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Vehicle info is overwritten with an empty string before the login screen starts.
                CommCache.saveVehicleInfo(getActivity(), "");
                // The session ends: no token, and no screen left open beneath the login screen.
                FlApplication.sToken = "";
                FlApplication.sInstance.finishAllActivity();
                LoginActivity.actStart(getActivity());
                break;
        }
    }

    /**
     * The preselected item is VERSION_TYPE minus one, so version 2 highlights the second entry. A
     * pick maps back by adding one: index 0 gives 1, index 1 gives 2, and any other index gives 3.
     * The new value goes into the static Config field, and setVersionType refreshes the label.
     */
    private void showVersionTypeDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.setting_run_mode))
                .setSingleChoiceItems(new String[]{getString(R.string.formal_edition), getString(R.string.beta), getString(R.string.private_beta)}, Config.VERSION_TYPE - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Config.VERSION_TYPE = 1;
                                break;
                            case 1:
                                Config.VERSION_TYPE = 2;
                                break;
                            default:
                                Config.VERSION_TYPE = 3;
                                break;
                        }
                        setVersionType();
                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(R.string.dialog_cancel), null).show();
    }

    /**
     * The stored unit type doubles as the preselected index, 0 for imperial and 1 for metric. A
     * pick is posted on the default EventBus as a UnitType event, saved through CommCache and
     * shown on the unit label, in that order, before the dialog closes.
     */
    private void showUnitDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.unit))
                .setSingleChoiceItems(new String[]{getString(R.string.imperial), getString(R.string.metric)}, CommCache.getUnitType(getActivity()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new UnitType(which));
                        CommCache.saveUnitType(getActivity(), which);
                        mTvUnit.setText(which == 0 ? R.string.imperial : R.string.metric);
                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(R.string.dialog_cancel), null).show();
    }

    /**
     * Values 1 and 2 get their own labels. Every other value, including 0 or anything above 3,
     * reads as private beta.
     */
    private void setVersionType() {
        if (Config.VERSION_TYPE == 1) {
            mTvVersionType.setText(R.string.formal_edition);
        } else if (Config.VERSION_TYPE == 2) {
            mTvVersionType.setText(R.string.beta);
        } else {
            mTvVersionType.setText(R.string.private_beta);
        }
    }

    /**
     * The condition matches the one guarding showDialog in the click branches. The activity is
     * fetched again and null-checked because getActivity returns null once the fragment is
     * detached.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (Config.LINK_TYPE == 1) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                activity.dismissDialog();
            }
        }
    }
}
