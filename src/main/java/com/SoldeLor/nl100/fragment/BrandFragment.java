/*
 * Shows one tab and page per menu category of a JSON vehicle menu file, choosing the file from the
 * fragment's type and the device language. getTabRegion reads and parses the file, drops
 * categories and software entries that fail the checks, and returns titles plus matching pages;
 * initData puts them into a new adapter on every onStart. While started, a local broadcast
 * receiver either refills the existing adapter from a search text or rebuilds the full list on
 * exit, so initData must run before any broadcast is handled. A store button sends the user to log
 * in, or prepares a per-serial folder and starts the base data check.
 */
package com.SoldeLor.nl100.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.activity.LoginActivity;
import com.SoldeLor.nl100.activity.MainActivity;
import com.SoldeLor.nl100.adapter.BaseFragmentPagerAdapter;
import com.SoldeLor.nl100.bean.RootBean;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.CommCache;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.entity.AppData;
import com.SoldeLor.nl100.net.HttpClient;
import com.SoldeLor.nl100.net.HttpLoggingInterceptor;
import com.SoldeLor.nl100.net.HttpService;
import com.SoldeLor.nl100.net.response.BaseDataResponse;
import com.SoldeLor.nl100.net.response.SoftResponse;
import com.SoldeLor.nl100.utils.AppFileUtil;
import com.SoldeLor.nl100.utils.ApplyPermissionsUtil;
import com.SoldeLor.nl100.utils.LangUtils;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;

//车型选择
public class BrandFragment extends Fragment {
    /**
     * Log tag for the LogUtil calls in this class.
     */
    private static final String TAG = "BrandFragment";
    /**
     * Paired with mTl through setupWithViewPager in initView, so the tab strip follows whatever
     * adapter is set here.
     */
    private ViewPager mVp;
    private TabLayout mTl;
    private List<AppData> mData;
    /**
     * Made visible when getTabRegion finds no category with at least one usable software entry.
     */
    private LinearLayout mLlNoData;
    /**
     * Overwritten by each call to create; nothing else in this class assigns it.
     */
    private HttpService mService;
    /**
     * Read from the "type" argument, 0 when absent. It picks the menu file in getTabRegion, gates
     * which broadcasts this instance reacts to, and is handed to every page.
     */
    private int mType;
    /**
     * Value of the "jsonFile" argument, null when only the one-argument factory was used; a
     * non-empty value bypasses the type-based file choice.
     */
    private String mStrJsonFile;
    /**
     * Updated by the tab listener on each selection and copied into tabLastSelectedPosition in
     * onStop.
     */
    private int tabSelectedPosition = 0;
    private int tabLastSelectedPosition = 0;
    /**
     * Replaced by a new adapter on each initData; the receiver and back_initData change this same
     * instance in place, so they rely on initData having run first.
     */
    public BaseFragmentPagerAdapter mAdapter;
    private Call<ResponseBody> call;
    private SoftResponse responses;
    private BaseDataResponse responses_jic;
    private String message;
    /**
     * Static, so shared by every instance; initData resets it to false only when it builds at
     * least one tab.
     */
    public static boolean sAppChange = false;

    /**
     * Registered in onStart and unregistered in onStop, so it only acts while the fragment is
     * started. Both actions are ignored unless the TYPE_DATA extra (0 when missing) equals mType,
     * which lets several instances of different types listen to the same broadcasts.
     */
    private final BroadcastReceiver mChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(MainActivity.ACTION_DATA_AVAILABLE)) {
                String searchText = intent.getStringExtra(MainActivity.EXTRA_DATA);
                int type = intent.getIntExtra(MainActivity.TYPE_DATA, 0);
                LogUtil.i(TAG, "BroadcastReceiver -- type=" + type + "; txValue=" + searchText);
                // An empty search text does nothing, leaving the current pages on screen.
                if(!TextUtils.isEmpty(searchText) && type == mType){
                    ArrayList<Fragment> fragments = new ArrayList<>(); //Fragment 列表
                    // Passing the search text as vehicleName lets the database existence checks
                    // narrow the software list to that vehicle.
                    List<String> classicList = getTabRegion(searchText, fragments);
                    // Pages are only replaced when the search produced at least one category;
                    // otherwise the user gets a toast and the previous pages stay.
                    if(classicList.size() > 0){
                        // The old pages are removed from the live adapter before the new titles
                        // and pages are set, in the same order back_initData uses.
                        mAdapter.removeAllFragment();
                        mLlNoData.setVisibility(View.GONE);
                        mAdapter.setNotifyTile(classicList);
                        mAdapter.addFragments(fragments);
                    }else{
                        ToastUtil.showToast(getContext(), getString(R.string.no_car_type_found));
                    }
                }
            } else if (action.equals(MainActivity.ACTION_EXIT)) {
                // Exit restores the unfiltered list by rebuilding with an empty vehicle name.
                int type = intent.getIntExtra(MainActivity.TYPE_DATA, 0);
                if(type == mType){
                    LogUtil.i(TAG, "BroadcastReceiver -- back_initData");
                    back_initData();
                }
            }
        }
    };

    /**
     * Stores the type in the arguments Bundle, which the framework keeps across recreation, so
     * initView can read it back.
     */
    public static BrandFragment getInstance(int type) {
        BrandFragment fragment = new BrandFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * jsonFile is a name relative to getPath(PATH_HUMZOR_SCAN_MENU). When set, it replaces the type-based file choice
     * in getTabRegion.
     */
    public static BrandFragment getInstance(int type, String jsonFile) {
        // Uses the same "type" key as the one-argument factory plus "jsonFile"; initView reads
        // both.
        BrandFragment fragment = new BrandFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("jsonFile", jsonFile);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only inflates and wires the views; tabs are not loaded until onStart calls initData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brand, container, false);
        initView(view);
        mData = new ArrayList<>();
        return view;
    }

    /**
     * Finds the views, wires the store button and tab listener, and reads the arguments. It needs
     * arguments to be set, as both getInstance methods do.
     */
    private void initView(View view) {
        mTl = view.findViewById(R.id.tl_car);
        mVp = view.findViewById(R.id.vp_car);
        mLlNoData = view.findViewById(R.id.ll_no_data);
        view.findViewById(R.id.btn_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty token sends the user to log in first. Otherwise the per-serial folder
                // under getPath(ROOT_PATH) is created before the base data check.
                if(TextUtils.isEmpty(FlApplication.sToken)){
                    Intent intent = new Intent( BrandFragment.this.getContext(), LoginActivity.class);
                    startActivity(intent);
                }
                else {
                    // The folder is named by the serial stored in preferences; mkdir creates only
                    // the last level, so it succeeds only when getPath(ROOT_PATH) already exists.
                    File serialDir = new File(AppFilePath.getPath(AppFilePath.ROOT_PATH) + File.separator + PreferencesUtil.getSerPreferences(getActivity()));
                    if (!serialDir.exists()) {
                        serialDir.mkdir();
                    }
                    // Runs whether or not the folder already existed.
                    AppFileUtil.checkBaseData(getActivity());
                }
            }
        });

        // Arguments are read here rather than in onStart, so mType and mStrJsonFile are fixed
        // before the first getTabRegion call.
        mType = getArguments().getInt("type", 0);
        mStrJsonFile = getArguments().getString("jsonFile");
        // With this link the TabLayout builds its tabs from the adapter's page titles each time
        // the adapter changes.
        mTl.setupWithViewPager(mVp);
        // Only selections are recorded; unselect and reselect need no handling.
        mTl.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                tabSelectedPosition = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // This hides the strip at view creation, but initData sets it visible again whenever it
        // builds two or more tabs, whatever the type.
        if(mType == MainActivity.TYPE_ECU){
            mTl.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a Retrofit client for the given base URL with a 30 second connect timeout, stores the
     * service in mService and wraps it in an HttpClient. A null or empty URL throws
     * IllegalArgumentException before anything is built; Retrofit itself also rejects a base URL
     * whose path does not end in a slash.
     */
    public HttpClient create(String url) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException();
        }
        retrofitBuilder.baseUrl(url);

        // Add logging capabilities to the client
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Level NONE makes the interceptor log nothing; raising the level here is what turns
        // request logging on.
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(interceptor);
        // Each call builds its own OkHttpClient, so clients are not shared between calls to
        // create.
        retrofitBuilder.client(clientBuilder.build());
        Retrofit retrofit = retrofitBuilder.build();

        mService = retrofit.create(HttpService.class);

        return new HttpClient(mService);
    }

    /**
     * Builds the tab titles and fills fragments with one page per title, after clearing it. An
     * empty vehicleName is what initData and back_initData pass. The result is an empty list when
     * the file is empty, absent or unparsable.
     */
    public List<String> getTabRegion(String vehicleName, List<Fragment> fragments) {
        List<String> titles = null;
        // Clearing keeps the caller's list in step with the returned titles, index by index, even
        // when the list was used before.
        fragments.clear();
        LogUtil.it(TAG,"getTabRegion() mType = "+mType+" " +
                "vehicleName = "+vehicleName);
        // Set to true only for TYPE_RESETTING_1 and TYPE_ALLSPEC, and passed unchanged to every
        // page built below.
        boolean isServiceMode = false;
        // Starting with an empty list means every return, including the early one after a parse
        // failure, gives a non-null list.
        titles = new ArrayList<String>();
        String strJsonFile = "";
        // The JSON file is chosen in this order: a "jsonFile" argument, if given, wins over the
        // type. Otherwise the type picks a "root_<name>_" prefix, and unlisted types use plain
        // "root_". The language from getPath(ROOT_LANGUAGE) is used only for CN or TW; every other language
        // uses EN. Example: type 4 with TW gives root_IMMO_TW.json, and root_IMMO_EN.json when
        // that file is absent.
        if(TextUtils.isEmpty(mStrJsonFile)) {
            if (mType == MainActivity.TYPE_RESETTING_1) {
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_Serveice_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_Serveice_" + "EN" + ".json";
                }
                // Only the localized file is checked here; the EN name that replaces it is not
                // checked, so a missing EN file reaches getJson as is.
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_Serveice_" + "EN" + ".json";
                isServiceMode = true;
            } else if (mType == MainActivity.TYPE_IMMOKEYS) {
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_IMMO_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_IMMO_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_IMMO_" + "EN" + ".json";
            } else if (mType == MainActivity.TYPE_ECU) {
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_ECUProgramme_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_ECUProgramme_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_ECUProgramme_" + "EN" + ".json";
            }else if (mType == MainActivity.TYPE_HDDAS) {
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_HD_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_HD_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_HD_" + "EN" + ".json";
            }else if (mType == MainActivity.TYPE_EV) {
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_EV_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_EV_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_EV_" + "EN" + ".json";
            }else if (mType == MainActivity.TYPE_BATTERY_PACK) {
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_EV_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_EV_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_EV_" + "EN" + ".json";
            }else if (mType == MainActivity.TYPE_YASUOJI) {
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_COMPRESSOR_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_COMPRESSOR_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_COMPRESSOR_" + "EN" + ".json";
            }else if (mType == MainActivity.TYPE_ALLSPEC) {
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_AllService_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_AllService_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_AllService_" + "EN" + ".json";
                isServiceMode = true;
            }else if (mType == 1010) {
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_TPMS_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_TPMS_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_TPMS_" + "EN" + ".json";
            } else if(mType == 1001){
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_NewEnergyHD_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_NewEnergyHD_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_NewEnergyHD_" + "EN" + ".json";
            }else if(mType == 1002){
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_Guo6HD_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_Guo6HD_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_Guo6HD_" + "EN" + ".json";
            }else if(mType == 1003){
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_AgriculturalHD_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_AgriculturalHD_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_AgriculturalHD_" + "EN" + ".json";
            }else if(mType == 1004){
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_ConstructionHD_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_ConstructionHD_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_ConstructionHD_" + "EN" + ".json";
            }else if(mType == 1005){
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_DPFHD_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_DPFHD_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_DPFHD_" + "EN" + ".json";
            }else if(mType == 1006){
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_SpeedLimitHD_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_SpeedLimitHD_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_SpeedLimitHD_" + "EN" + ".json";
            }else if(mType == 1011){
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_TruckHD_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_TruckHD_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_TruckHD_" + "EN" + ".json";
            }else if(mType == 1007){
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_SCRHD_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_SCRHD_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_SCRHD_" + "EN" + ".json";
            }else if(mType == 1008){
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_OBD2HD_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_OBD2HD_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_OBD2HD_" + "EN" + ".json";
            }else if(mType == 1009){
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_IDLEHD_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_IDLEHD_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_IDLEHD_" + "EN" + ".json";
            }
            else {
                // Any type not matched above, including the default 0, uses the plain root_ file.
                if (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("CN") || AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE).equals("TW")) {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                } else {
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_" + "EN" + ".json";
                }
                File file = new File(strJsonFile);
                if (!file.exists())
                    strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_" + "EN" + ".json";
            }

        }else{
            // The argument is appended as given, with no language suffix and no existence
            // fallback.
            strJsonFile = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + mStrJsonFile; //通过参数传递文件路径
        }
        // Per the method's contract, an absent file gives empty content here, which skips parsing
        // and returns the empty titles list without a dialog.
        String strFileContent = AppFileUtil.getJson(strJsonFile);
        RootBean beanBrand = null;
        String strException = "";
        if (!TextUtils.isEmpty(strFileContent)) {
            // The content passes through LangUtils.getlangUI before Gson sees it, so category
            // titles are whatever text that call returns.
            strFileContent = LangUtils.getlangUI(strFileContent);
            try {
                // A parse error is caught so its message can be shown in the dialog below instead
                // of ending the call.
                beanBrand = new Gson().fromJson(strFileContent, RootBean.class);
            } catch (Exception ex) {
                LogUtil.dt("AppFilePath","json="+strJsonFile+"\r\nError="+ex.getMessage());
                strException = ex.getMessage();
            }
            // A dialog shows the file path and the error text, and its OK button only dismisses
            // it. The empty titles returned make initData show the no-data view, or make the
            // receiver show its toast.
            if(beanBrand == null){ //文件读取异常时，返回空对象
                CustomDialog mDialog = new CustomDialog(getContext());
                mDialog.show();
                mDialog.setHintText("json="+strJsonFile+"\r\nError="+strException);
                mDialog.setCenterButton(R.string.dialog_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDialog.cancel();
                    }
                });
                return titles;
            }

            List<RootBean.MenuBean> menuList = beanBrand.getMenu();
            for (RootBean.MenuBean menuBean : menuList) {
                String classic = menuBean.getClassic();
                // The comparison ignores case, so "SPECFUNC" is also skipped; only
                // TYPE_RESETTING_1 keeps this category.
                if (mType != MainActivity.TYPE_RESETTING_1 && (classic.equalsIgnoreCase("Specfunc") || classic.equalsIgnoreCase("特殊功能")))
                    continue; // 匹配到"特殊功能"时，跳出本次循环
                // Collects this category's software entries that pass the checks; it decides below
                // whether the category gets a tab.
                List<RootBean.MenuBean.SoftwareBean> mFilterList = new ArrayList<>();
                List<RootBean.MenuBean.SoftwareBean> softwares = menuBean.getSoftware();
                for (RootBean.MenuBean.SoftwareBean software : softwares) {
                    // Software with a jsonMenu is checked through that menu file under getPath(PATH_HUMZOR_SCAN_MENU),
                    // and is skipped when the file is absent. Other software is checked by
                    // ExistDiagDatabase on the software entry itself.
                    if(!TextUtils.isEmpty(software.getJsonMenu())){
                        // Menu file names in the software entry are relative to
                        // getPath(PATH_HUMZOR_SCAN_MENU), like the root file.
                        String jsonMenu = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + software.getJsonMenu();
                        File file = new File(jsonMenu);
                        if (file.exists() == false) {
                            LogUtil.dt(TAG, "json file is not exist : " + jsonMenu);
                            continue;
                        }
                        // This overload checks the menu file path together with the vehicle name,
                        // which is empty except during a search.
                        if (true == AppFilePath.ExistDiagDatabase(jsonMenu, vehicleName, getContext())) {
                            // Product and bind list are read again for each software entry that
                            // passes the database check.
                            String product = CommCache.getProduct(FlApplication.sInstance);
                            String bindMember = CommCache.getPublicBindMember(FlApplication.sInstance, PreferencesUtil.getSerPreferences(FlApplication.sInstance));

                            if(mType == MainActivity.TYPE_HDDAS) {
                                LogUtil.dt("dong", "mType: "+ mType + " 公共绑定车型数据： " + bindMember);
                            }

                            // The bind list filters only when all three hold: type TYPE_HDDAS, a
                            // product starting with "ND501CV", and a non-empty bind list; in every
                            // other case the entry is kept.
                            if (mType == MainActivity.TYPE_HDDAS && (product.startsWith("ND501CV")) && !TextUtils.isEmpty(bindMember)) {
                                List<String> mNames = new ArrayList<>();
                                // Names are split on commas, trimmed, and blank ones dropped.
                                // Example: " A, ,B" gives names A and B.
                                String[] split = bindMember.split(",");
                                if ((split != null) && (split.length > 0)){
                                    for (String s : split) {
                                        String name = s.trim();
                                        if ((!TextUtils.isEmpty(name))) {
                                            mNames.add(name);
                                        }
                                    }
                                }
                                // A bind list of only commas and spaces, such as ", ,", yields no
                                // names, and the entry is then kept as if no filter applied.
                                if(mNames.isEmpty()){
                                    mFilterList.add(software);
                                }else {
                                    boolean isContain = false;
                                    for (String scanName : mNames) {
                                        String diagDir = "SCAN/" + scanName;
                                        // The match is exact and case-sensitive: with names A and
                                        // B, only an entry whose diag dir is "SCAN/A" or "SCAN/B"
                                        // is kept.
                                        if (diagDir.equals(software.getDiagDir())) {
                                            isContain = true;
                                            break;
                                        }
                                    }
                                    if (isContain) {
                                        mFilterList.add(software);
                                    }
                                }
                            } else {
                                mFilterList.add(software);
                            }
                        }
                    }
                    else if (true == AppFilePath.ExistDiagDatabase(software, vehicleName)) {
                        String product = CommCache.getProduct(FlApplication.sInstance);
                        String bindMember = CommCache.getPublicBindMember(FlApplication.sInstance, PreferencesUtil.getSerPreferences(FlApplication.sInstance));
                        if ((mType == MainActivity.TYPE_HDDAS) && (product.startsWith("ND501CV"))&& !TextUtils.isEmpty(bindMember)) {
                            List<String> mNames = new ArrayList<>();
                            String[] split = bindMember.split(",");
                            if ((split != null) && (split.length > 0)){
                                for (String s : split) {
                                    String name = s.trim();
                                    if ((!TextUtils.isEmpty(name))) {
                                        mNames.add(name);
                                    }
                                }
                            }
                            // As in the menu-file branch, an empty name list keeps the entry, and
                            // a non-empty one keeps it only on an exact "SCAN/" + name match.
                            if (!mNames.isEmpty()) {
                                boolean isContain = false;
                                for (String scanName : mNames) {
                                    String diagDir = "SCAN/" + scanName;
                                    if (software.getDiagDir().equals(diagDir)) {
                                        isContain = true;
                                        break;
                                    }
                                }
                                if (isContain) {
                                    mFilterList.add(software);
                                }
                            } else {
                                mFilterList.add(software);
                            }
                        } else {
                            mFilterList.add(software);
                        }
                    }

                }
                // Title and page are added together, so the adapter's titles and pages stay
                // aligned by index.
                if (mFilterList.size() > 0) { //当子菜单项数量大于0时，才能添加主菜单项
                    titles.add(classic);
                    // Each page receives only this category's filtered entries, plus the service
                    // flag and type chosen above.
                    fragments.add(MaintenanceFragments.getInstance(mFilterList, isServiceMode, mType));
                }
            }
        }
        return titles;
    }

    /**
     * Requests storage read permission with request code 102 each time the activity is created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //申请读写权限
        ApplyPermissionsUtil.checkRequestPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, 102);
    }

    /**
     * Runs on every onStart and builds a new adapter each time. With zero tabs the no-data view is
     * shown over an empty adapter, which a search or the exit broadcast fills later. With one tab
     * the strip is hidden, since there is nothing to switch between.
     */
    private void initData(){
        ArrayList<Fragment> fragments = new ArrayList<>(); //Fragment 列表
        List<String> tabItems = getTabRegion("", fragments);
        if(tabItems.size() == 0){
            mLlNoData.setVisibility(View.VISIBLE);
            // An adapter is still created on an empty result, so mAdapter is non-null when
            // back_initData or the receiver later fills it.
            mAdapter = new BaseFragmentPagerAdapter(getChildFragmentManager(), fragments);
            mVp.setAdapter(mAdapter);
        }else{

            if(tabItems.size() == 1){
                mTl.setVisibility(View.GONE);
            } else {
                mTl.setVisibility(View.VISIBLE);
            }
            mLlNoData.setVisibility(View.GONE);
            mAdapter = new BaseFragmentPagerAdapter(getChildFragmentManager(), fragments);
            // Titles are set on the new adapter before it is attached, so the tab strip gets them
            // when setAdapter triggers its rebuild.
            mAdapter.setNotifyTile(tabItems);
            mVp.setAdapter(mAdapter);
            // The flag is only reset on a successful build; an empty result leaves it as it was.
            sAppChange = false;
        }
    }

    /**
     * Rebuilds the unfiltered list into the existing adapter rather than creating a new one. On an
     * empty result the current pages stay and the no-data view is shown only when read permission
     * is granted; the tab strip visibility is left unchanged in both cases.
     */
    private void back_initData(){
        ArrayList<Fragment> fragments = new ArrayList<>(); //Fragment 列表
        List<String> tabItems = getTabRegion("", fragments);
        if(tabItems.size() == 0){
            if(ApplyPermissionsUtil.checkHavePermissions(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE)){
                mLlNoData.setVisibility(View.VISIBLE);
            }
        }else{
            // Same remove-then-set order as the search path in the receiver.
            mAdapter.removeAllFragment();
            mLlNoData.setVisibility(View.GONE);
            mAdapter.setNotifyTile(tabItems);
            mAdapter.addFragments(fragments);
        }
    }

    /**
     * Tabs are rebuilt from disk on every start, so menu file changes made while stopped show up
     * on return. initData runs before the receiver is registered, so mAdapter exists before any
     * broadcast can reach it.
     */
    @Override
    public void onStart() {
        super.onStart();
        initData();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mChangeReceiver, makeChangeIntentFilter());
    }

    @Override
    public void onStop() {
        // The last selected position is saved before the receiver is unregistered, matching the
        // registration in onStart.
        super.onStop();
        tabLastSelectedPosition = tabSelectedPosition;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mChangeReceiver);

    }

    /**
     * Only calls super; all loading happens in onStart.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Matches exactly the two actions the receiver checks, so no other broadcast reaches it.
     */
    private static IntentFilter makeChangeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainActivity.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(MainActivity.ACTION_EXIT);
        return intentFilter;
    }

}
