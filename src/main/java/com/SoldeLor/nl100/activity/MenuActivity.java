/*
 * Shows one level of a diagnosis menu as a list and passes navigation on to the diagnosis service
 * through in-app broadcasts. A MenuWare can come from the launching intent, from onNewIntent, from
 * a broadcast answer 2001 or 20011, or from setGUIParam, and each one goes through initData.
 * initData adds the menu title to the shared MenuListPath and rebuilds the list adapter. Going
 * back sends request 1003 and closes the screen when on the first menu or with no menu loaded;
 * otherwise it sends request 1004 and the screen stays open. The static paramData keeps the
 * current menu and is shown again in onResume.
 */
package com.SoldeLor.nl100.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.SoldeLor.nl100.DiagnoseInter;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.MenuGvAdapter;
import com.SoldeLor.nl100.bluetooth.ConnectServer;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.entity.MenuWare;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.MenuListPath;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.ble.api.DataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuActivity extends BaseActivity implements DiagnoseInter {
    private final static String TAG = "MenuActivity";
    private ListView mContentLv;
    private RelativeLayout mContentFailedRl;
    private TextView mTitleNameTv;
    private List<String> mData;
    /**
     * Static, so the last menu shown outlives this instance and is shared by all instances.
     * setGUIParam and initData set it, and a first-menu back press clears it.
     */
    private static MenuWare paramData;

    /**
     * Title of the menu that was left by going back. initData scrolls to the entry whose text
     * equals it, so a parent list shows the submenu that was just left.
     */
    private static String mClickName;
    /**
     * Gate for back presses that send request 1004. It is cleared when one is sent and set again
     * whenever a menu is loaded or a new intent arrives, so repeated presses before then send only
     * one request.
     */
    private boolean myBackFlag = true;

    private BroadcastReceiver menuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts with this action are handled; an answer code with no matching case
            // is ignored.
            if ("com.SoldeLor.nl100.MenuActivity.RECEIVER".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                int answer = bundle.getInt("ANSWER");
                switch (answer) {
                    case 2001:
                    // Both answers carry a new MenuWare under GUIPARAM, which replaces the menu on
                    // screen.
                    case 20011: {
                        MenuActivity.paramData = (MenuWare) bundle.getSerializable("GUIPARAM");
                        initData(MenuActivity.paramData);
                        break;
                    }
                    // Answer 2020 is answered with request 1003, the same request a first-menu
                    // back press sends.
                    case 2020: {
                        Bundle bd = new Bundle();
                        bd.putInt("REQUEST", 1003);
                        sendDataToDiagnose(bd);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Lets other code set the menu without launch extras; onResume then shows it.
     */
    public static void setGUIParam(MenuWare param) {
        MenuActivity.paramData = param;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isMainActivity = false;
        setContentView(R.layout.activity_diagnosis_menu);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mTitle.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mContentLv = findViewById(R.id.lv_diagnosis_menu);
        mContentFailedRl = findViewById(R.id.rl_dia_menu_failed);
        mTitleNameTv = findViewById(R.id.tv_menu_title_name);
        // Shared context reference; onResume sets it again so it points at this activity whenever
        // it returns to the front.
        RunEnvironmentSetting.mContext = MenuActivity.this;
        mTitle.tvTitle.setText(RunEnvironmentSetting.menuTitle);

        // back
        mTitle.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backPressed();
            }
        });
        registerBroadcastReceiver();

        // Launch extras may be absent, for example when the menu came through setGUIParam;
        // onResume then shows paramData.
        Bundle intentBundle = this.getIntent().getExtras();
        if (intentBundle != null) {
            initData((MenuWare) intentBundle.getSerializable("GUIPARAM"));
        }
        if (Config.LINK_TYPE == 1) {
            mTitle.ivFeedback.setVisibility(View.GONE);
        }
        mTitle.img_reset_dgnois.setVisibility(View.GONE);
        myBackFlag = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, including a return to this screen, so the process is ended
        // whenever the recovery preference is set.
        if (PreferencesUtil.getRecoveryServicePreferences(this)) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);//实现完全退出APP
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        RunEnvironmentSetting.mContext = MenuActivity.this;
        // initData calls addMenu again on each resume with the stored menu.
        if (MenuActivity.paramData != null) {
            initData(MenuActivity.paramData);
        }
    }

    /**
     * Null input is logged and ignored, and the current list stays. Otherwise it stores param,
     * adds its title to the path and builds one MenuWare per content string. Example: contents {A,
     * B, C} with mClickName "B" gives position 1, so the list scrolls to B.
     */
    private void initData(MenuWare param) {
        if (param == null) {
            LogUtil.d("菜单项目不能为空");
            return;
        }
        MenuActivity.paramData = param;
        MenuListPath.getInstance().addMenu(MenuActivity.this, param.title, param.contents);
        mTitleNameTv.setText(param.title);
        // Arrays.asList wraps param.contents without copying it.
        mData = Arrays.asList(param.contents);
        List<MenuWare> data = new ArrayList<>();
        int position = -1;
        for (int i = 0; i < mData.size(); i++) {
            MenuWare item = new MenuWare();
            item.menuUIName = mData.get(i);
            if (mClickName != null) {
                if (item.menuUIName.equals(mClickName)) {
                    position = i;
                }
            }
            // Every item gets the same path string, read after this menu was added to
            // MenuListPath.
            item.title = MenuListPath.getInstance().getMenuPath();
            data.add(item);
        }
        mContentLv.setAdapter(new MenuGvAdapter(this, data));
        if (position >= 0) {
            mContentLv.setSelection(position);
        }
        // A new menu allows the next back press to send request 1004 again.
        myBackFlag = true;
    }

    private void registerBroadcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.SoldeLor.nl100.MenuActivity.RECEIVER");
        // 注册广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(menuReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(menuReceiver, myIntentFilter);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        myBackFlag = true;
        // The path entry of the menu being replaced is dropped before initData adds the new one.
        MenuListPath.getInstance().removeLastMenu();
        Bundle bd = intent.getExtras();
        MenuWare param = (MenuWare) bd.getSerializable("GUIPARAM");
        if (param != null) {
            initData(param);
        }
    }

    /**
     * 按下返回键
     */
    @Override
    public void onBackPressed() {
        backPressed();
    }

    /**
     * 按下返回键
     */
    private void backPressed() {
        // Resets the shared diagnosis event flag on every back press.
        ConnectServer.IsDiagnoseEvent = 0;
        if (MenuActivity.paramData != null) {
            // Remembers the menu being left, so the parent list scrolls to its entry when it is
            // shown again.
            mClickName = MenuActivity.paramData.title;
        }
        Bundle bd = new Bundle();
        MenuListPath.getInstance().removeLastMenu();
        // At the first menu, or with nothing loaded, the stored menu is cleared, request 1003 is
        // sent and the activity closes.
        if (MenuWare.isFirstMenu || MenuActivity.paramData == null) {
            LogUtil.dt("dong", "onback#########1#########");
            MenuActivity.paramData = null;
            bd.putInt("REQUEST", 1003);
            sendDataToDiagnose(bd);
            super.onBackPressed();
        } else {
            // Only one 1004 request per loaded menu; later presses do nothing until initData or
            // onNewIntent set the flag again.
            if (!myBackFlag) {
                return;
            }
            myBackFlag = false;
            LogUtil.dt("dong", "onback#########2#########");
            bd.putInt("REQUEST", 1004);
            sendDataToDiagnose(bd);
        }
    }

    /**
     * Each request is tagged with where_are_you_from 0, and setPackage limits delivery to this
     * app.
     */
    public void sendDataToDiagnose(Bundle bundle) {
        Intent intent = new Intent("com.SoldeLor.nl100.DiagnoseService.RECEIVER");
        intent.setPackage(getPackageName());
        bundle.putInt("where_are_you_from", 0);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration done in onCreate.
        unregisterReceiver(menuReceiver);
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
        // Incoming device bytes are turned into hex text and handed to the base class's interrupt
        // handling together with this activity.
        super.interrupt(this, DataUtil.byteArrayToHex(response));
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reached when Android recreates the activity from saved state, and the menu is treated as
        // lost. The failure view is shown, the whole path is cleared, request 1003 is sent and the
        // activity goes back.
        mContentLv.setVisibility(View.GONE);
        mContentFailedRl.setVisibility(View.VISIBLE);
        MenuListPath.getInstance().removeMenuPathData();
        Bundle msg = new Bundle();
        msg.putInt("REQUEST", 1003);
        sendDataToDiagnose(msg);
        super.onBackPressed();
        LogUtil.d("GUI_REQ", MenuActivity.TAG + MenuActivity.TAG);
        if (PreferencesUtil.getRecoveryServicePreferences(MenuActivity.this)) {
            Intent intent = new Intent(MenuActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
