/*
 * Shows a tabbed store of downloadable software grouped by category, fetched from the app-list
 * endpoint and filtered before one pager page per category is built. onCreate starts three
 * independent requests: getData fills mData, which drives the tabs and the layouts, while
 * getAllAppList and getBaseAppList fill mAllData and baseAppData without touching the UI. Each
 * request first calls create, which rebuilds mService, then sends its query with a lang header,
 * plus a token header when one is set. Pages report their download state through SetMessage into
 * the static map, which backPressed reads to decide whether to ask before finishing. A
 * connectivity receiver, registered from onStart to onStop, repeats all three requests while the
 * last getData ended in failure.
 */
package com.SoldeLor.nl100.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.CommCache;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.fragment.BrandFragment;
import com.SoldeLor.nl100.fragment.ECUFragment;
import com.SoldeLor.nl100.fragment.SpecialFragment;
import com.SoldeLor.nl100.fragment.StoreViewPagerFragment;
import com.SoldeLor.nl100.listeners.StoreListener;
import com.SoldeLor.nl100.net.HttpClient;
import com.SoldeLor.nl100.net.HttpLoggingInterceptor;
import com.SoldeLor.nl100.net.HttpService;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.net.response.SoftResponse;
import com.SoldeLor.nl100.utils.LangUtils;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.TabLayoutAnimUtils;
import com.SoldeLor.nl100.utils.ValidateUtil;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * @Description: APP Activity 应用商店
 */
public class StoreActivity extends BaseActivity implements StoreListener {

    private ViewPager mVp;
    private TabLayout mTl;
    private LinearLayout llData, llNoData;
    private TextView tvRemind;
    /**
     * Body of the last getData response after LangUtils.getlangUI; the callbacks in getAllAppList
     * and getBaseAppList use their own local message and leave this field alone.
     */
    private String message;
    private SoftResponse responses;

    /**
     * Categories shown as tabs: the adapter reads it by position, so the page count always equals
     * its size.
     */
    private List<SoftResponse.DataBean> mData;
    private List<SoftResponse.DataBean> mAllData = new ArrayList<>();
    private List<SoftResponse.DataBean> baseAppData = new ArrayList<>();

    /**
     * Replaced by every create call; each fetch method reads it right after calling create, so it
     * always holds the service built for that request.
     */
    private HttpService mService;
    /**
     * Holds only the most recently built request; each fetch overwrites it before enqueueing.
     */
    private Call<ResponseBody> call;
    /**
     * Also read by getPageTitle: the value "CN" selects the Chinese category name, any other value
     * the English one.
     */
    private String mLanguage;
    /**
     * 处理是否有下载任务的Map
     */
    public static Map<Integer, Boolean> map = new ArrayMap<>();
    /**
     * Static, but reset to false at the start of every backPressed, so it only reflects the latest
     * check.
     */
    private static boolean warn_downloads = false;
    private static String TAG = "StoreActivity";
    private int tabSelectedPosition = 0;
    protected BroadcastReceiver mNetworkChangeReceiver;
    /**
     * True after getData fails and false once a successful HTTP response arrives; the network
     * receiver refetches only while it is true.
     */
    private boolean nodata;
    private MyPagerAdapter mFragmentAdapter;
    /**
     * True between onPause and onResume; back handling uses it to send the task to the background
     * instead of finishing.
     */
    private boolean is_exit = false;

    /**
     * Called by pages to record whether the page at position has a download running; e.g. after
     * the adapter stored 2→false, SetMessage(2, true) makes the next backPressed show the quit
     * prompt.
     */
    @Override
    public void SetMessage(int position, boolean downloading) {
        //移除位置的对应的任务是否有下载的信息
        map.remove(position);
        //添加相应位置的，当前任务是否有正在下载的信息
        map.put(position, downloading);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        // Limits FileDownloader to three network threads at once for all store downloads.
        FileDownloader.getImpl().setMaxNetworkThreadCount(3);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
        initView();
        // The three requests run in parallel and their responses may arrive in any order; only
        // getData's response changes the layout and builds the pager.
        getData();
        getAllAppList();
        getBaseAppList();
        BrandFragment.sAppChange = true;
        ECUFragment.sAppChange = true;
        SpecialFragment.sAppChange = true;
        //网络状态监听
        mNetworkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //网络可用
                if (ValidateUtil.isNetworkConnected(StoreActivity.this)) {
                    // A connectivity change after a successful load does nothing; only a failed
                    // getData is retried.
                    if (nodata) {
                        getData();
                        getAllAppList();
                        getBaseAppList();
                    }
                }
            }
        };
        getFragments();
    }

    private void initView() {
        mTitle.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed();
            }
        });
        mTitle.tvTitle.setText(R.string.app_store);
        mTl = findViewById(R.id.tl_store);
        mVp = findViewById(R.id.vp_store);
        tvRemind = findViewById(R.id.tv_remind);
        llData = findViewById(R.id.ll_data);
        llNoData = findViewById(R.id.ll_no_data);
        llData.setVisibility(View.VISIBLE);// 默认数据源存在的界面布局
        llNoData.setVisibility(View.GONE);// 默认无数据源的界面布局
        // Must run before getData, which calls mData.clear().
        mData = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        // Drops FileDownloader's task data before the activity is torn down.
        FileDownloader.getImpl().clearAllTaskData();
        super.onDestroy();
    }

    /**
     * 判断当前是否有正在下载的任务,如果没有退出Activity
     * 如果有正在下载的任务，退出前提示用户
     */
    private void backPressed() {
        //初始化没有正在下载的任务
        warn_downloads = false;
        // Page keys can have gaps (a far tab is made first), so every entry is looked at; any page
        // whose entry is TRUE brings up the quit prompt instead of finishing at once.
        for (Boolean downloading : map.values()) {
            //如果当前任务有正在下载的任务
            if (Boolean.TRUE.equals(downloading)) {
                warn_downloads = true;
            }
        }
        // Cancel only closes the prompt and keeps the activity; OK finishes it with downloads
        // still reported as running.
        if (warn_downloads) {
            CustomDialog dialog = new CustomDialog(this);
            dialog.show();
            dialog.setHintText(getString(R.string.do_you_quit));
            dialog.setLeftButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setRightButton(R.string.dialog_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    dialog.dismiss();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Called on every code-200 getData response, including one that left mData empty (the adapter
     * then has no pages); each call builds a new adapter.
     */
    private void initViewPager() {
        mFragmentAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mVp.setAdapter(mFragmentAdapter);
        // Tab titles come from MyPagerAdapter.getPageTitle, one per category in mData.
        mTl.setupWithViewPager(mVp);//将TabLayout和ViewPager关联起来。
        // Receives mData itself, so the tab views are built from the same category list as the
        // pages.
        final TabLayoutAnimUtils tabAnimUtils = new TabLayoutAnimUtils(this, mTl, mData);
        /**
         * 修改Tab选中的下划线长度和TabItem宽度一致
         * */
        tabAnimUtils.changeTabIndicatorWidth(mTl);
        //设置自定义布局
        tabAnimUtils.setCustomViews();
        mTl.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Remembers the selected tab index.
                tabSelectedPosition = tab.getPosition();
                tabAnimUtils.changeTabSelect(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tabAnimUtils.changeTabNormal(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Returns the live list, which is empty until the getAllAppList response arrives and is then
     * refilled in place.
     */
    public List<SoftResponse.DataBean> getAllData() {
        return mAllData;
    }

    /**
     * 获取所有车型的APP列表
     */
    private void getAllAppList() {
        //仅ND501CV产品请求
        String product = CommCache.getProduct(this);
        // Only products whose name starts with "ND501CV" load the all-models list. For any other
        // product mAllData stays empty.
        if (!product.startsWith("ND501CV")) {
            return;
        }
        mLanguage = AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE);
        Map<String, String> map = new HashMap<>();
        // Sends the fixed serial value shown here instead of the stored one, with softState 1.
        map.put("serialNumber", "FFFFFFFFFF");
        map.put("softState", "1");
        map.put("languageCode", mLanguage);
        // Must precede the mService use below, because create replaces mService.
        create(SdkConstants.URL_APP_LIST);
        String lang = AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE);
        // The token header is sent only when FlApplication.sToken is non-empty; lang is always
        // sent.
        if (TextUtils.isEmpty(FlApplication.sToken)) {
            Map<String, String> header = new HashMap<>();
            header.put("lang", lang);
            call = mService.get(header, map);
        } else {
            Map<String, String> header = new HashMap<>();
            header.put("token", FlApplication.sToken);
            header.put("lang", lang);
            call = mService.get(header, map);
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String message = null;
                // An HTTP error status has no body; it leaves the list as a failure does.
                if (!response.isSuccessful()) return;
                try {
                    // Bytes are decoded with the platform default charset; a read failure only
                    // logs and leaves message null, which the empty check below turns into a
                    // return.
                    message = new String(response.body().bytes());
                    message = LangUtils.getlangUI(message);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                LogUtil.dt("dong", "获取所有车型下载JSON数据： " + message);
                SoftResponse responses = new Gson().fromJson(message, SoftResponse.class);
                // Only code 200 replaces the list; clear happens inside this branch, so any other
                // code keeps the previous contents.
                if (responses.getCode() == 200) {
                    mAllData.clear();
                    List<SoftResponse.DataBean> dataBeans = responses.getData();
                    for (int i = 0; i < dataBeans.size(); i++) {
                        SoftResponse.DataBean dataBean = dataBeans.get(i);
                        // Keeps a category only if it lists at least one software entry; e.g.
                        // categories with 3, 0 and 1 entries leave two in mAllData.
                        if (dataBean.getSoftware().size() > 0) {
                            mAllData.add(dataBean);
                        }
                    }
                }
            }

            // A network failure leaves mAllData as it was, so callers of getAllData may still see
            // an empty list.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * 获取该产品的公共车型APP列表
     */
    private void getBaseAppList() {
        String serialNumber = PreferencesUtil.getSerPreferences(FlApplication.sInstance);
        // Without a stored serial no request is sent and baseAppData stays empty.
        if (TextUtils.isEmpty(serialNumber)) {
            return;
        }
        mLanguage = AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE);
        Map<String, String> map = new HashMap<>();
        map.put("serialNumber", serialNumber);
        map.put("softState", "1");
        map.put("languageCode", mLanguage);
        create(SdkConstants.URL_APP_LIST);
        String lang = AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE);
        if (TextUtils.isEmpty(FlApplication.sToken)) {
            Map<String, String> header = new HashMap<>();
            header.put("lang", lang);
            call = mService.get(header, map);
        } else {
            Map<String, String> header = new HashMap<>();
            header.put("token", FlApplication.sToken);
            header.put("lang", lang);
            call = mService.get(header, map);
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String message = null;
                // An HTTP error status has no body; it leaves the list as a failure does.
                if (!response.isSuccessful()) return;
                try {
                    message = new String(response.body().bytes());
                    message = LangUtils.getlangUI(message);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                LogUtil.dt("dong", "获取该产品公共车型下载JSON数据： " + message);
                SoftResponse responses = new Gson().fromJson(message, SoftResponse.class);
                // As in getAllAppList, only a code-200 response clears and refills the list.
                if (responses.getCode() == 200) {
                    baseAppData.clear();
                    List<SoftResponse.DataBean> dataBeans = responses.getData();
                    for (int i = 0; i < dataBeans.size(); i++) {
                        SoftResponse.DataBean dataBean = dataBeans.get(i);
                        if (dataBean.getSoftware().size() > 0) {
                            baseAppData.add(dataBean);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * 获取车型信息
     */
    private void getData() {
        // The progress dialog is dismissed on both the success and the failure path.
        showDialog();
        // Emptied before the request so the categories of this response replace the previous ones
        // instead of adding to them.
        mData.clear();
        // Unlike getBaseAppList, no check for an empty serial is made; the request is sent either
        // way.
        String serialNumber = PreferencesUtil.getSerPreferences(this);
        mLanguage = AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE);
        Map<String, String> map = new HashMap<>();
        map.put("serialNumber", serialNumber);// 序列号
        map.put("softState", Config.VERSION_TYPE + "");// 版本类型：1：正式版、2：Beta版、其他：私测版
        map.put("languageCode", mLanguage);// 语言
        // Rebuilds mService, which the calls below use.
        create(SdkConstants.URL_APP_LIST);
        String lang = AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE);
        if (TextUtils.isEmpty(FlApplication.sToken)) {
            Map<String, String> header = new HashMap<>();
            header.put("lang", lang);
            call = mService.get(header, map);
        } else {
            Map<String, String> header = new HashMap<>();
            header.put("token", FlApplication.sToken);
            header.put("lang", lang);
            call = mService.get(header, map);
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An HTTP error status (no body) or an unreadable body is handled as a failure. Any
                // other response, even a non-200 code, counts as a successful load and stops the
                // network-change refetch.
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException(response.code() + " " + response.message()));
                    return;
                }
                // Set before the body is read; if reading fails, the onFailure call below sets it
                // back to true.
                nodata = false;
                dismissDialog();
                try {
                    message = new String(response.body().bytes());
                    message = LangUtils.getlangUI(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    onFailure(call, e);
                    return;
                }
                // The token is masked in the log, showing only whether one is set.
                LogUtil.dt("dong", "token ： " + (TextUtils.isEmpty(FlApplication.sToken) ? "empty" : "***"));
                LogUtil.dt("dong", "获取车型下载数据JSON： " + message);
                responses = new Gson().fromJson(message, SoftResponse.class);
                if (responses.getCode() == 200) {
                    //保存车型信息
                    CommCache.saveVehicleInfo(StoreActivity.this, responses.toString());
                    List<SoftResponse.DataBean> dataBeans = responses.getData();
                    //去除系统文件，系统文件的车型名字是（客户端）
                    //去除含有APP的Basic分类，只保留有APP的分类
                    for (int i = 0; i < dataBeans.size(); i++) {
                        SoftResponse.DataBean dataBean = dataBeans.get(i);
                        if (dataBean.getClassic().equals("客户端")) {
                            continue;
                        }
                        // getClassic_en can be null, hence the check before contains.
                        if (dataBean.getClassic_en() != null && dataBean.getClassic_en().contains("Basic")) {
                            if (dataBean.getSoftware().size() > 0) {
                                continue;
                            }
                        }
                        if (dataBean.getSoftware().size() > 0) {
                            mData.add(dataBean);
                        }
                    }
                    // With nothing left after filtering, the no-data layout shows the current
                    // version type instead of a network hint.
                    if (mData.size() == 0) {
                        llData.setVisibility(View.GONE);// 数据源存在界面布局设为不可见
                        llNoData.setVisibility(View.VISIBLE);// 数据源不存在界面布局设为可见
                        //显示当前产品无数据,并显示当前版本类型
                        String downLoadVersion = "";
                        if (Config.VERSION_TYPE == 1) {
                            downLoadVersion = getString(R.string.formal_edition);
                        } else if (Config.VERSION_TYPE == 2) {
                            downLoadVersion = getString(R.string.beta);
                        } else {
                            downLoadVersion = getString(R.string.private_beta);
                        }
                        // Built from the version label chosen above; e.g. for type 2 it is
                        // current_version + ": '" + beta + "'" + no_data1.
                        tvRemind.setText(getString(R.string.current_version) + ": '" + downLoadVersion + "'" + getString(R.string.no_data1));
                    } else {
                        llData.setVisibility(View.VISIBLE);// 数据源存在界面布局设为可见
                        llNoData.setVisibility(View.GONE);// 数据源不存在界面布局设为不可见
                    }
                    // Runs in both branches, so an empty result still gets a pager, with zero
                    // pages.
                    initViewPager();
                } else if (responses.getCode() == 401) {
                    CustomDialog dialog = new CustomDialog(StoreActivity.this);
                    dialog.show();
                    dialog.setHintText(getString(R.string.whether_to_login));
                    dialog.setLeftButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setRightButton(R.string.dialog_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlApplication.sInstance.finishAllActivity();
                            LoginActivity.actStart(StoreActivity.this);
                            dialog.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Marks the load as failed so the next connectivity change repeats all three
                // requests.
                nodata = true;
                dismissDialog();
                llData.setVisibility(View.GONE);// 数据源存在界面布局设为不可见
                llNoData.setVisibility(View.VISIBLE);// 数据源不存在界面布局设为可见
                tvRemind.setText(getString(R.string.network_connection_hint));
            }
        });
    }

    /**
     * Throws IllegalArgumentException for a null or empty URL; the fetch methods rely on its side
     * effect of setting mService, not on the returned HttpClient.
     */
    public HttpClient create(String url) {
        Retrofit.Builder builder = new Retrofit.Builder();
        if (!TextUtils.isEmpty(url)) {
            builder.baseUrl(url);
        } else {
            throw new IllegalArgumentException();
        }
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        //拦截器设置数据打印等级
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        //okhttp设置
        builder.client(new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build());
        mService = builder.build().create(HttpService.class);
        return new HttpClient(mService);
    }

    /**
     * Builds one StoreViewPagerFragment per category with the same "soft" and "page" bundle that
     * MyPagerAdapter.getItem uses; the cast requires getSoftware to return an ArrayList.
     */
    public List<Fragment> getFragments() {
        List<Fragment> fragmentList = new ArrayList<>();
        for (int i = 0; i < mData.size(); i++) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("soft", (ArrayList<? extends Parcelable>) mData.get(i).getSoftware());
            bundle.putInt("page", i);
            fragmentList.add(StoreViewPagerFragment.newInstance(bundle));
        }
        return fragmentList;
    }

    /**
     * Reports true when any page already created, other than pageNumber, has downloads; e.g. with
     * pages 0, 1 and 2 created and only page 1 downloading, pageNumber 1 gives false and
     * pageNumber 0 gives true.
     */
    public boolean isAnyThingDownloading(int pageNumber) {
        // Before the first code-200 getData response there is no adapter and so no page.
        if (mFragmentAdapter == null) return false;

        List<Fragment> fragments = mFragmentAdapter.getExistFragments();

        if (fragments.isEmpty()) {
            return false;
        }

        for (Fragment fragment : fragments) {
            StoreViewPagerFragment storePageFragment = (StoreViewPagerFragment) fragment;

            if (storePageFragment != null && storePageFragment.getPageNumber() != pageNumber && storePageFragment.getDownloadingSize() > 0)
                return true;
        }

        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // From API 33 the exported flag is passed to registerReceiver explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mNetworkChangeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mNetworkChangeReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws if the receiver is not registered; the catch only logs it.
        try {
            unregisterReceiver(mNetworkChangeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        is_exit = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        is_exit = true;
    }

    /**
     * While paused, back moves the whole task to the background instead of running the download
     * check.
     */
    @Override
    public void onBackPressed() {
        LogUtil.dt(TAG, " is_exit=" + is_exit);
        if (is_exit) {
            moveTaskToBack(true);
        } else {
            backPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same rule as onBackPressed for the key event itself; otherwise the default key handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && is_exit) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pages are created lazily by getItem; fragments records them in creation order, not by
     * position.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments = new ArrayList<>();

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.clear();
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("soft", (ArrayList<? extends Parcelable>) mData.get(position).getSoftware());
            bundle.putInt("page", position);
            StoreViewPagerFragment storeDetailFragment = StoreViewPagerFragment.newInstance(bundle);
            // Appended in creation order, so getMyFragment(i) matches position i only if pages
            // were created in order.
            fragments.add(storeDetailFragment);
            //添加进行时，当前任务是否有正在下载的信息
            map.put(position, false);
            return storeDetailFragment;
        }

        //不销毁已创建的页面
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            // Tracks mData, so clearing mData in getData also empties the count seen by this
            // adapter.
            return mData.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The English name can be null, which the filter in getData also allows for.
            if (mLanguage.equals("CN")) {
                return mData.get(position).getClassic();
            } else {
                return mData.get(position).getClassic_en();
            }
        }

        Fragment getMyFragment(int position) {
            return fragments.get(position);
        }

        List<Fragment> getExistFragments() {
            return fragments;
        }
    }
}
