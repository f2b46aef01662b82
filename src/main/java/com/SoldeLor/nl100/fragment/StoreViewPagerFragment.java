/*
 * Shows one pager page of downloadable software packages in a filterable list and drives their
 * download, unpacking and local bookkeeping. The bundle supplies the packages and page index, and
 * obtainUIData deduplicates them by code, works out each row's state from vehicle records and
 * files on disk, and orders the rows that need action first. The download button and
 * downloadSingleApp queue FileDownloader tasks for a package's language archive plus any sub-model
 * archives listed in the menu JSON. downloadSingleApp2 instead streams one archive through
 * HttpClient and writeFile2Disk. Archives are unzipped off the main thread, and results come back
 * through the handler or dlListener to update rows, the downloadSize/mAppFinishSize counter pair
 * and the host's busy flag via StoreListener.SetMessage.
 */
package com.SoldeLor.nl100.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.activity.StoreActivity;
import com.SoldeLor.nl100.adapter.AppDownLoadAdapter;
import com.SoldeLor.nl100.bean.RootBean;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.db.bean.Vehicle;
import com.SoldeLor.nl100.db.service.VehicleService;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.dialog.LoadingDialog;
import com.SoldeLor.nl100.listeners.StoreListener;
import com.SoldeLor.nl100.net.HttpClient;
import com.SoldeLor.nl100.net.HttpDownLoadCallBack;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.net.response.SoftResponse;
import com.SoldeLor.nl100.utils.AppFileUtil;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.NetworkChangeEvent;
import com.SoldeLor.nl100.utils.NetworkConnectChangedReceiverUtils;
import com.SoldeLor.nl100.utils.NetworkUtils;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.TimestampUtil;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.SoldeLor.nl100.view.DividerItemDecoration;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Must be hosted by an activity that both implements StoreListener and is a StoreActivity.
 * onAttach and onActivityCreated cast to each type without a check, so any other host fails with
 * ClassCastException.
 */
public class StoreViewPagerFragment extends Fragment implements View.OnClickListener {
    private static String TAG = "StoreViewPagerFragment";
    public static final int downLoadNum = 1;
    private RecyclerView mContentRlv;
    /**
     * Rows the adapter shows. The adapter is built on this same list, so clearing or refilling it
     * and then notifying changes what is on screen. It holds either all of ALL_Data or the current
     * search hits.
     */
    private List<SoftResponse.DataBean.SoftwareBean> mData;
    private AppDownLoadAdapter mAdapter;
    /**
     * Reused result buffer of obtainUIData. ALL_Data ends up referring to this same list, so
     * another obtainUIData call would clear and rebuild the full list as well.
     */
    private List<SoftResponse.DataBean.SoftwareBean> obtainData;
    /**
     * Scratch list of the rows in state 0 or 1, collected by obtainUIData before they are put
     * ahead of the rest.
     */
    private List<SoftResponse.DataBean.SoftwareBean> needUpAndDownData;
    private RelativeLayout mRlProgress;
    private TextView mTvProgress;
    private ProgressBar mPb;
    private EditText et_search;
    public ImageButton action_clear;
    /**
     * Full, deduplicated and ordered package list for this page, and the source for every search.
     * It stays null when initData finds no "soft" list in the bundle.
     */
    private List<SoftResponse.DataBean.SoftwareBean> ALL_Data;
    /**
     * Toggle for the select-all button: true means the next tap selects every row, and false means
     * it clears the selection. A network loss resets it to true along with the selection.
     */
    private boolean mFlag = true;
    /**
     * 当前在第几个分页
     */
    private int page = 0;
    /**
     * Host as StoreListener. SetMessage(page, true) tells it this page has started a download, and
     * SetMessage(page, false) tells it the download has ended.
     */
    private StoreListener mylistener;
    private StoreActivity activity;
    /**
     * Collects the checked codes each time a batch reaches its total. It only grows and is only
     * logged here.
     */
    private List<String> allCheckData = new ArrayList<>();

    /**
     * The bundle is expected to carry a parcelable list under "soft" and an int under "page",
     * which initData reads.
     */
    public static StoreViewPagerFragment newInstance(Bundle bundle) {
        StoreViewPagerFragment fragment = new StoreViewPagerFragment();
        fragment.setArguments(bundle);
        return fragment;

    }


    @Override
    public void onAttach(Activity activity) {
        mylistener = (StoreListener) activity;
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_download, container, false);
        // initView must run first, because initUI uses the views it looks up.
        initView(view);
        initUI();
        return view;
    }

    /**
     * Looks up the list, the progress row and the search widgets, and routes the select-all and
     * download buttons to onClick.
     */
    private void initView(View view) {
        mContentRlv = view.findViewById(R.id.lv_store_content);
        view.findViewById(R.id.iv_all_select).setOnClickListener(this);
        view.findViewById(R.id.iv_download).setOnClickListener(this);
        mRlProgress = view.findViewById(R.id.rl_progress_store);
        mPb = view.findViewById(R.id.pb_store);
        et_search = view.findViewById(R.id.et_search);
        action_clear = view.findViewById(R.id.action_clear);
        mTvProgress = view.findViewById(R.id.tv_progress_store);
    }

    /**
     * Builds the adapter over the still empty mData list and wires the search box. The rows are
     * filled later by initData in onActivityCreated.
     */
    private void initUI() {
        mData = new ArrayList<>();
        mAdapter = new AppDownLoadAdapter(getActivity(), mData);
        mAdapter.setFragment(this);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        mContentRlv.setLayoutManager(manager);

        //分割线
        mContentRlv.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        // With no item animator, the frequent notifyItemChanged calls from progress updates redraw
        // rows without a change animation.
        mContentRlv.setItemAnimator(null);
        mContentRlv.setAdapter(mAdapter);

        // The clear button is only visible while the search box holds text.
        action_clear.setVisibility(View.GONE);

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String word = s.toString();
                // Text that trims to the last handled text, ignoring case, is skipped. For
                // example, typing a trailing space triggers no new search.
                if (word.trim().equalsIgnoreCase(lastSearchText)) {
                    return;
                }
                lastSearchText = word.trim();
                // Empty text hides the clear button and rebuilds the shown rows from ALL_Data when
                // the adapter reports fewer rows than ALL_Data holds, for example 3 search hits
                // out of 20 packages.
                if (TextUtils.isEmpty(word)) {
                    action_clear.setVisibility(View.GONE);
                    mData.clear();
                    if (mAdapter.getItemCount() < ALL_Data.size()) {
                        mData.addAll(ALL_Data);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // The box is read again and trimmed, so text made only of spaces never reaches
                    // search_word and leaves the list as it is. The key is lowercased before the
                    // search.
                    String key = et_search.getText().toString().trim();
                    if (!key.contentEquals("") && !TextUtils.isEmpty(key)) {
                        action_clear.setVisibility(View.VISIBLE);
                        search_word(key.toLowerCase());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        });

        // 清空搜索框
        action_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text goes through afterTextChanged, which restores the full list
                // and hides this button.
                et_search.setText("");
            }
        });
    }

    /**
     * Sets the row for softwareCode to downloadType. When a device serial is known, it also
     * replaces the stored vehicle records for that serial, code and current language with one
     * record built from the row's bean.
     */
    private void changeOneItemStatus(String softwareCode, int downloadType) {
        List<SoftResponse.DataBean.SoftwareBean> mAllData = mAdapter.getData();
        // Empty adapter data or a code not among the rows returns before anything is changed.
        if (mAllData.isEmpty()) {
            return;
        }
        int position = -1;
        for (int i = 0; i < mAllData.size(); i++) {
            if (softwareCode.equals(mAllData.get(i).getSoftwareCode())) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            return;
        }
        mAdapter.setDownloadType(position, downloadType);
        mAdapter.notifyItemChanged(position);
        // Without a serial the database is left untouched and only the row changes.
        if (TextUtils.isEmpty(mSerial)) {
            return;
        }
        try {
            SoftResponse.DataBean.SoftwareBean softwareBean = mAllData.get(position);
            // Old records are deleted first, so after the insert the code has a single record per
            // serial and language.
            List<Vehicle> vehicles = dao.queryVehicleToFileNameAndLanguage(mSerial, softwareCode, AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE));
            for (Vehicle vehicle : vehicles) {
                dao.deleteVehicle(vehicle);
            }
            // These are relative paths under the code's folder. For example, code X and language
            // EN give X/X.pngl and X/EN/X_EN.pdf.
            String dataPath = softwareBean.getSoftwareCode() + File.separator + softwareBean.getSoftwareCode() + ".pngl";
            String languagePath = softwareBean.getSoftwareCode() + File.separator + softwareBean.getLanguageCode() + File.separator
                    + softwareBean.getSoftwareCode() + "_" + softwareBean.getLanguageCode() + ".pdf";
            // The record stores the three names, the current language, both versions, the two
            // paths, the current time, the license and the charge state.
            Vehicle vehicle = new Vehicle(null,
                    mSerial,
                    softwareBean.getSoftwareCode(),
                    softwareBean.getCnname(),
                    softwareBean.getEnname(),
                    softwareBean.getTwname(),
                    AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE),
                    softwareBean.getVersion(),
                    softwareBean.getLanguageVersion(),
                    dataPath, languagePath,
                    TimestampUtil.getNowTimestamp(),
                    null,
                    softwareBean.license,
                    softwareBean.getChargeState());
            dao.insertVehicle(vehicle);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds mData from ALL_Data with every package whose code or any of its three localized
     * names contains word, ignoring case. For example, "ab" matches code "XABC". ALL_Data's order
     * is kept.
     */
    private void search_word(String word) {
        mData.clear();
        for (int i = 0; i < ALL_Data.size(); i++) {
            if (
                    ALL_Data.get(i).getCnname().toLowerCase().contains(word.toLowerCase()) ||
                            ALL_Data.get(i).getEnname().toLowerCase().contains(word.toLowerCase()) ||
                            ALL_Data.get(i).getTwname().toLowerCase().contains(word.toLowerCase()) ||
                            ALL_Data.get(i).getSoftwareCode().toLowerCase().contains(word.toLowerCase())

            ) {
                mData.add(ALL_Data.get(i));
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Device serial read from preferences in onActivityCreated. It keys the vehicle records that
     * are queried and written here.
     */
    private String mSerial;
    /**
     * Last trimmed search text that was handled, used to drop repeated change events.
     */
    private String lastSearchText = "";
    private NetworkConnectChangedReceiverUtils mNetWorkChangReceiver;

    /**
     * Runs after onCreateView, so mAdapter exists when initData fills the rows. mSerial must be
     * read before initData, because obtainUIData queries vehicles by serial.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSerial = PreferencesUtil.getSerPreferences(getActivity());
        activity = (StoreActivity) getActivity();
        initData();
        // EventBus throws when the same subscriber registers twice, and the isRegistered check
        // avoids that.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mNetWorkChangReceiver = new NetworkConnectChangedReceiverUtils();
        // From TIRAMISU on, a runtime-registered receiver must state whether it is exported, so
        // the flag is passed only there. onDestroy unregisters the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mNetWorkChangReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(mNetWorkChangReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Delivered on the main thread because it touches views. Only a disconnect is handled. The
     * progress row is hidden and the selection cleared, but downloadSize and mAppFinishSize keep
     * their values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkChangeEvent(NetworkChangeEvent event) {
        if (!event.isConnected()) {
            // 网络断开连接
            mRlProgress.setVisibility(View.GONE);
            mAdapter.allUnSelect();
            mFlag = true;
            showNoNetworkDialog();
        }
    }

    /**
     * Page index from the bundle's "page" entry. It is 0 until initData runs.
     */
    public int getPageNumber() {
        return page;
    }

    /**
     * Reads the packages and page index from the arguments, which must be set, as newInstance
     * does. The packages run through obtainUIData and are copied into mData. A missing list leaves
     * ALL_Data null and the page empty.
     */
    private void initData() {
        ArrayList<SoftResponse.DataBean.SoftwareBean> mData = getArguments().getParcelableArrayList("soft");
        page = getArguments().getInt("page");
        if (mData != null) {
            ALL_Data = obtainUIData(mData);
            this.mData.addAll(ALL_Data);
        }
        // The list is notified even when no packages came, so the empty page is drawn.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 判断是否包含元素
     *
     * @param list    集合
     * @param element 元素
     * @return 索引
     */
    private int repeat(List<SoftResponse.DataBean.SoftwareBean> list, String element) {
        // This is a linear search by code. For example, codes [A, B] with element B give 1, and
        // element C gives -1.
        for (int i = 0; i < list.size(); i++) {
            if (element.contentEquals(list.get(i).getSoftwareCode())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * mData软件包，加深遍历，将 需要更新的 与 需要下载的放到前面去
     */
    private List<SoftResponse.DataBean.SoftwareBean> obtainUIData(List<SoftResponse.DataBean.SoftwareBean> mData) {
        // Empty input returns a new list and leaves obtainData and needUpAndDownData as they were.
        if (mData.isEmpty())
            return new ArrayList<>();
        if (obtainData == null) {
            obtainData = new ArrayList<>();
        } else {
            obtainData.clear();
        }
        if (needUpAndDownData == null) {
            needUpAndDownData = new ArrayList<>();
        } else {
            needUpAndDownData.clear();
        }
        // The first pass keeps one entry per software code, the one with the highest version. For
        // example, code X at 1.2 and then at 1.5 keeps the 1.5 bean in the slot of the first X, so
        // first-seen order is kept. Equal versions keep the earlier bean.
        List<SoftResponse.DataBean.SoftwareBean> tempData = new ArrayList<>();
        int n;
        for (SoftResponse.DataBean.SoftwareBean softwareBean : mData) {
            n = repeat(tempData, softwareBean.getSoftwareCode());
            if (n >= 0) {
                if (tempData.get(n).getVersion() < softwareBean.getVersion())
                    tempData.set(n, softwareBean);
            } else
                tempData.add(softwareBean);
        }
        for (int i = 0; i < tempData.size(); i++) {
            SoftResponse.DataBean.SoftwareBean softwareBean = tempData.get(i);
            softwareBean.getLanguagePath();
            // Leftover archives from an earlier run are removed. These are the exact names the
            // sub-model and main language tasks write to, CODE_LANG.7z and CODE_Language_LANG.7z.
            File file = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DOWNLOAD) + "/" + softwareBean.getSoftwareCode() + "_" + softwareBean.getLanguageCode() + ".7z");
            if (file.exists()) {
                LogUtil.d("删除了本地未解压的安装包！");
                file.delete();
            }

            // 删除语言包安装包
            File file2 = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DOWNLOAD) + "/" + softwareBean.getSoftwareCode() + "_Language_" + softwareBean.getLanguageCode() + ".7z");
            if (file2.exists()) {
                LogUtil.d("删除了本地未解压的安装包！");
                file2.delete();
            }
            // vehicleName follows the app language. CN and TW pick their own names, and any other
            // value, EN included, picks the English name.
            switch (AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE)) {
                case "EN":
                default:
                    softwareBean.vehicleName = softwareBean.getEnname();
                    break;
                case "CN":
                    softwareBean.vehicleName = softwareBean.getCnname();
                    break;
                case "TW":
                    softwareBean.vehicleName = softwareBean.getTwname();
                    break;
            }
            //标准服务器上软件的版本号
            double version = softwareBean.getVersion();
            //  标准服务器上对应的DATA软件的语言包版本号
            double lgVersion = softwareBean.getLanguageVersion();

            // Stays 0 when no vehicle record exists. With several records, the last record's
            // language version wins.
            double installedLgVersion = 0;
            //  已安装的DATA软件的语言包版本号
            List<Vehicle> vehicles = dao.queryVehicleToFileNameAndLanguage(mSerial, softwareBean.getSoftwareCode(), AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE));
            for (Vehicle vehicle : vehicles) {
                LogUtil.i("查询到的车辆：" + vehicle.toString());
                //  已安装的DATA软件的语言包版本号
                vehicle.getVersion();
                installedLgVersion = vehicle.getLanguageVersion();
            }
            //	本地不为空
            if (installedLgVersion != 0) {
                //  语言包有更新，优先下载
                if ((lgVersion - installedLgVersion) > 0.0001) {
                    // The 0.0001 margin keeps tiny floating point differences from counting as
                    // updates. For example, server 2.1 over installed 2.0 gives a difference of
                    // 0.1, so state 1, while 2.0 against 2.0 gives state 2.
                    softwareBean.isDownloadType = 1;
                    softwareBean.needLanguage = true;
                    LogUtil.d("kevin 需要更新: " + softwareBean.isDownloadType);
                }
                //  服务器与已安装的语言包版本一致
                else {
                    softwareBean.isDownloadType = 2;
                }
            }
            //  本地为空  -> 说明未安装
            else {
                // No record, or a stored language version of 0, counts as not installed.
                softwareBean.isDownloadType = 0;
                softwareBean.needLanguage = true;
            }

            softwareBean.need = false;

            // 查看 Data_<语言>.bin 文件是否存在
            String dataPath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN) + File.separator + softwareBean.getSoftwareCode();
            // Whatever the database says, a missing code folder or a missing Data_<language>.bin
            // inside it forces state 0. Files removed from disk therefore show as not installed.
            if (new File(dataPath).exists()) {
                if (new File(dataPath + "/" + "Data_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".bin").exists()) {
                    // 存在 Data_<语言>.bin 文件，保持当前状态
                } else {
                    softwareBean.isDownloadType = 0;
                    softwareBean.needLanguage = true;
                }

            } else {
                softwareBean.isDownloadType = 0;
                softwareBean.needLanguage = true;
            }

            // Rows in states 0 and 1 go to needUpAndDownData and all others go to obtainData. The
            // insert below puts the first group ahead of the second, and each group keeps its
            // order.
            if (softwareBean.isDownloadType != 1 && softwareBean.isDownloadType != 0) {
                obtainData.add(softwareBean);
            } else {
                needUpAndDownData.add(softwareBean);
            }
        }
        obtainData.addAll(0, needUpAndDownData);

        //将 isNeedForce 的软件移到列表最前面
        for (int i = 0; i < obtainData.size(); i++) {
            // Forced codes are moved to the front one at a time. Removing at i and inserting at 0
            // puts the same element back at i, so each element is visited once. For example, [A,
            // B, C] with B forced becomes [B, A, C], and i moves on to C. Several forced codes end
            // up in reverse order.
            SoftResponse.DataBean.SoftwareBean softwareBean = obtainData.get(i);
            if (AppFileUtil.isNeedForce(softwareBean.getSoftwareCode())) {
                obtainData.remove(i);
                obtainData.add(0, softwareBean);
            }
        }
        return obtainData;
    }

    /**
     * Sets the 200 ms progress callback interval on the queue again after onStop has called
     * disableCallbackProgressTimes.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mQueueSet != null) {
            mQueueSet.setCallbackProgressMinInterval(200);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a batch runs, the counters kept while the page was away are written back into the
        // progress row. For example, 2 of 5 finished shows 2/5 with the bar at 2. The whole list
        // is then redrawn.
        if (mAdapter != null) {
            if (mRlProgress.getVisibility() == View.VISIBLE) {
                //如果在线更新界面被打开之前就再下载，那么我们重置一下进度
                if (mAppFinishSize < downloadSize) {
                    mTvProgress.setText(mAppFinishSize + "/" + downloadSize);
                    mPb.setProgress(mAppFinishSize);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Returns the index of the bean's code among the shown rows, or -1 when the current search
     * hides it.
     */
    private int getShowPosition(SoftResponse.DataBean.SoftwareBean softwareBean, int position) {
        boolean appear = false;
        int newPosition = position;
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).getSoftwareCode().equals(softwareBean.getSoftwareCode())) {
                appear = true;
                newPosition = i;
                break;
            }
        }
        if (!appear)
            return -1;
        return newPosition;
    }

    /*临时提示框*/
    protected LoadingDialog mLoadingDialog;

    /**
     * The loading dialog is created on first use and then reused. Dialogs must be shown on the
     * main thread, which is why the worker threads post this call through handler.
     */
    protected void showDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(getActivity());
        }
        mLoadingDialog.show();
    }

    protected void dismissDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Setting stop ends a running writeFile2Disk loop at its next chunk, and that result then
        // counts as failed.
        stop = true;
        // isAdded guards the dismiss once the fragment is no longer attached to its activity.
        if (isAdded())
            dismissDialog();

        // This page's queued tasks are paused, so none reports to it once it is gone. All download
        // task data held by FileDownloader is cleared, not only this page's tasks.
        FileDownloader.getImpl().pause(dlListener);
        FileDownloader.getImpl().clearAllTaskData();
        super.onDestroy();
        // Unregistering happens after super.onDestroy. Any exception, such as one for a receiver
        // that is not registered, is swallowed.
        try {

            if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
            if (mNetWorkChangReceiver != null) {
                getActivity().unregisterReceiver(mNetWorkChangReceiver);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks the host whether this page has a download running. It needs onActivityCreated to have
     * set activity.
     */
    public boolean isAnyThingDownloading() {

        return activity.isAnyThingDownloading(page);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_all_select) { //全选按钮
            // Select-all is ignored while the batch counter is set, so the selection that defines
            // a batch cannot change mid-download.
            if (downloadSize > 0)
                return;
            if (mFlag) {
                mAdapter.allSelect();
                mFlag = false;
            } else {
                mAdapter.allUnSelect();
                mFlag = true;
            }
        } else if (id == R.id.iv_download) {  //下载按钮
            // A download is refused while this page's counter is nonzero. It is also refused, with
            // a toast, when the host reports a download for this page.
            if (downloadSize > 0)
                return;
            if (activity != null && activity.isAnyThingDownloading(page)) {
                ToastUtil.showToast(activity, R.string.download_limited2);
                return;
            } else if (!NetworkUtils.isNetWorkAvailable(getContext())) {
                // 如果没有网络，弹出提示去设置网络
                showNoNetworkDialog();
            } else {
                // The host's loading dialog stays up until message 1 dismisses it.
                activity.showDialog();
                // 先获取下载列表
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Checked codes are read on this worker thread. With none checked, no task
                        // is queued and the host is not told, yet message 1 still shows the
                        // progress row as 0/0.
                        List<String> mCheckedCodeData = mAdapter.getmCheckedCodeData();
                        if (mCheckedCodeData.size() > 0) {
                            //通知Activity开始下载
                            mylistener.SetMessage(page, true);

                            // Marks the page busy while the tasks are built; the total becomes the
                            // task count, sub-model packs included, once they are known.
                            downloadSize = mCheckedCodeData.size();//更新下载总数

                            mAppFinishSize = 0;

                            // taskList is shared with downloadSingleApp, and clearing it drops the
                            // tasks of any earlier queue.
                            taskList.clear();
                            for (int i = 0; i < mCheckedCodeData.size(); i++) {
                                String softwareCode = mCheckedCodeData.get(i);
                                List<SoftResponse.DataBean.SoftwareBean> adapterAllData = mAdapter.getData();
                                if (!adapterAllData.isEmpty()) {

                                    SoftResponse.DataBean.SoftwareBean tempBean = null;
                                    // 获取当前进行更新的项目
                                    for (SoftResponse.DataBean.SoftwareBean dataBean : adapterAllData)
                                        if (softwareCode.equals(dataBean.getSoftwareCode())) {
                                            tempBean = dataBean;
                                            break;
                                        }
                                    // A checked code that is not among the adapter's rows queues
                                    // nothing.
                                    if (tempBean != null) {

                                        // Menu JSON for the current language, for example
                                        // root_HD_CN.json, falling back to root_HD_EN.json when
                                        // that file is missing.
                                        String filePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU);
                                        filePath = filePath + File.separator + "root_HD_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                                        //  当前语言的文件不存在时使用英文版
                                        if (!new File(filePath).exists()) {
                                            filePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU);
                                            filePath = filePath + File.separator + "root_HD_EN.json";
                                        }
                                        List<RootBean.MenuBean.SoftwareBean> softBeans = AppFileUtil.getSofts(filePath);

                                        // subDiag is the comma-separated sub-model list of the
                                        // menu entry whose diag dir is SCAN/ followed by this
                                        // code. It stays null when no entry matches.
                                        String subDiag = null;
                                        //获取需要安装或升级车型的SubDiag值
                                        for (RootBean.MenuBean.SoftwareBean softBean : softBeans) {
                                            String softCode = tempBean.getSoftwareCode();
                                            if (("SCAN/" + softCode).equals(softBean.getDiagDir())) {
                                                subDiag = softBean.getSubDiagDir();
                                                break;
                                            }

                                        }

                                        List<SoftResponse.DataBean> dataBeans = activity.getAllData();

                                        // Sub-model tasks are only built when the host has package
                                        // data and the menu entry lists sub-models.
                                        if (dataBeans != null && !dataBeans.isEmpty() && !TextUtils.isEmpty(subDiag)) {
                                            LogUtil.dt("dong", "获取subDiag路径： " + subDiag);
                                            String[] subDiagPaths = subDiag.split(",");

                                            for (String diagPath : subDiagPaths) {

                                                // Drops the first five characters, the length of the
                                                // SCAN/ prefix, so SCAN/Y gives code Y. That code is
                                                // then looked up across the host's package groups.
                                                String subSoftware = diagPath.substring(5);
                                                //在activity的全部数据里面查找对应得语言包下载路径
                                                SoftResponse.DataBean.SoftwareBean softwareBean = null;
                                                for (SoftResponse.DataBean dataBean : dataBeans) {
                                                    List<SoftResponse.DataBean.SoftwareBean> software = dataBean.getSoftware();
                                                    for (SoftResponse.DataBean.SoftwareBean candidate : software) {
                                                        if (subSoftware.equals(candidate.getSoftwareCode())) {
                                                            softwareBean = candidate;
                                                            break;
                                                        }
                                                    }
                                                    if (softwareBean != null) break;
                                                }
                                                // Each sub-model found gets a task tagged
                                                // tag_3_<code>, with its bean under the SUB_BEAN
                                                // key. Sub-models not found in the host data are
                                                // skipped.
                                                if (softwareBean != null) {
                                                    LogUtil.dt("dong", "找到附加车型需要下载 ： " + softwareBean.getLanguagePath() + "  softwareCode: " + softwareBean.getSoftwareCode());
                                                    //将softwarecode的 语言包添加到任务列表里面去
                                                    taskList.add(FileDownloader.getImpl().create(SdkConstants.ROOT_URL_FILE + softwareBean.getLanguagePath())
                                                            .setPath(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DOWNLOAD) + "/" + softwareBean.getSoftwareCode() + "_" + softwareBean.getLanguageCode() + ".7z")
                                                            .setTag("tag_" + 3 + "_" + softwareBean.getSoftwareCode())
                                                            .setTag(AppDownLoadAdapter.SUB_BEAN, softwareBean)
                                                    );

                                                }

                                            }
                                        }

                                        // 添加车型语言包
                                        LogUtil.dt("dong", "车型语言包下载 ： " + tempBean.getLanguagePath() + "  softwareCode: " + tempBean.getSoftwareCode());
                                        // The main package's own task is tagged tag_0_<code>. Both
                                        // tag prefixes are six characters long, so the listeners
                                        // recover the code with substring(6). For example, tag_0_X
                                        // gives X.
                                        taskList.add(FileDownloader.getImpl().create(SdkConstants.ROOT_URL_FILE + tempBean.getLanguagePath())
                                                .setPath(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DOWNLOAD) + "/" + tempBean.getSoftwareCode() + "_" + "Language" + "_" + tempBean.getLanguageCode() + ".7z")
                                                .setTag("tag_" + "0" + "_" + softwareCode));
                                    }
                                }
                            }
                            // For example, two checked codes, one of which has two sub-models
                            // found, give 4 tasks. The bar's maximum becomes 4 when message 1 is
                            // handled after this point.
                            downloadSize = taskList.size();
                            mQueueSet = new FileDownloadQueueSet(dlListener);
                            // downloadSequentially runs the tasks one after another in list order,
                            // so a package's sub-models download before its own archive.
                            mQueueSet.downloadSequentially(taskList);
                            mQueueSet.setCallbackProgressMinInterval(200);
                            // Each task is retried up to twice by the library before error reaches
                            // dlListener.
                            mQueueSet.setAutoRetryTimes(2);
                            mQueueSet.start();
                        }

                        // Message 1 arrives at least 500 ms after the queue starts, and it also
                        // closes the host dialog opened in onClick.
                        handler.sendEmptyMessageDelayed(1, 500);


                    }
                }).start();

            }
        }
    }

    /**
     * The handler is bound to the looper of the thread that constructs the fragment. Messages are
     * 1 for showing the batch progress, 1001 for row progress as int[]{position, type, percent},
     * and 1002 for an unzipped archive as String[]{software code, archive path}, with arg1 1 when
     * the unzip succeeded.
     */
    final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Shows the batch row with downloadSize as the bar's maximum, for example 0/4 with
                // a maximum of 4.
                case 1:
                    if (activity != null) {
                        activity.dismissDialog();
                    }
                    mRlProgress.setVisibility(View.VISIBLE);
                    mTvProgress.setText("0/" + downloadSize);
                    mPb.setMax(downloadSize);
                    mPb.setProgress(0);
                    break;
                case 1001:
                    //进度
                    int[] rowProgress = (int[]) msg.obj;
                    if (rowProgress != null && rowProgress.length == 3) {
                        //刷新进度条
                        mAdapter.setDownloadProgress(rowProgress[0], rowProgress[1], rowProgress[2], 100);
                        mAdapter.notifyItemChanged(rowProgress[0]);
                    }

                    break;

                case 1002:
                    //解压
                    String[] codeAndPath = (String[]) msg.obj;
                    // A malformed payload ends the single download as failed and releases the
                    // page.
                    if (codeAndPath == null || codeAndPath.length != 2) {
                        ToastUtil.showToast(FlApplication.sInstance, R.string.download_failed);
                        mylistener.SetMessage(page, false);
                        dismissDialog();
                        return false;

                    }
                    //先进行解压
                    // The archive was unzipped on the writer's thread before the adapter marks the
                    // item complete. On success the row is set to state 5.
                    if (msg.arg1 == 1) {
                        LogUtil.dt("dong", "解压成功");
                        String softwareCode = codeAndPath[0];
                        // Here setCompletedEvent takes the code, unlike the task form used by
                        // dlListener. A false result goes to DownloadError(String), which also
                        // releases the page.
                        boolean completedEvent = mAdapter.setCompletedEvent(softwareCode);
                        if (!completedEvent) {
                            LogUtil.d("Rx加密失败");
                            DownloadError(softwareCode);
                        } else {
                            dismissDialog();
                            // State 5 is written to the row. Through changeOneItemStatus, a fresh
                            // vehicle record is also stored when a serial is known.
                            changeOneItemStatus(softwareCode, 5);
                            mylistener.SetMessage(page, false);

                        }

                    } else {
                        // A failed unzip is handled the same way as a failed download.
                        DownloadError(codeAndPath[0]);
                    }

                    break;
            }
            return false;
        }
    });

    /**
     * Set by onDestroy to cut writeFile2Disk short. writeFile2Disk clears it when it starts.
     */
    private boolean stop;

    /**
     * Downloads one package's language archive directly over HttpClient instead of FileDownloader,
     * with progress shown in its row. A package whose menu entry lists a sub-model found in the
     * host data is refused with a toast, and nothing is downloaded. downloadSize is never set
     * here, so the page counts as busy only through SetMessage.
     */
    public void downloadSingleApp2(SoftResponse.DataBean.SoftwareBean softwareBean, int position) {
        // Nothing starts while a queued batch or queued single download holds the counter.
        if (downloadSize > 0)
            return;
        if (softwareBean == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {

                String filePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU);
                filePath = filePath + File.separator + "root_HD_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                //  当前语言的文件不存在时使用英文版
                if (!new File(filePath).exists()) {
                    filePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU);
                    filePath = filePath + File.separator + "root_HD_EN.json";
                }
                List<RootBean.MenuBean.SoftwareBean> softBeans = AppFileUtil.getSofts(filePath);

                String subDiag = null;
                //获取需要安装或升级车型的SubDiag值
                for (RootBean.MenuBean.SoftwareBean softBean : softBeans) {
                    String softCode = softwareBean.getSoftwareCode();
                    if (("SCAN/" + softCode).equals(softBean.getDiagDir())) {
                        subDiag = softBean.getSubDiagDir();
                        break;
                    }

                }

                List<SoftResponse.DataBean> dataBeans = activity.getAllData();

                if (dataBeans != null && !dataBeans.isEmpty() && !TextUtils.isEmpty(subDiag)) {
                    LogUtil.dt("dong", "获取subDiag路径： " + subDiag);
                    String[] subDiagPaths = subDiag.split(",");

                    for (String diagPath : subDiagPaths) {

                        String subSoftware = diagPath.substring(5);
                        //在activity的全部数据里面查找对应的附加车型
                        SoftResponse.DataBean.SoftwareBean subBean = null;
                        for (SoftResponse.DataBean dataBean : dataBeans) {
                            List<SoftResponse.DataBean.SoftwareBean> software = dataBean.getSoftware();
                            for (SoftResponse.DataBean.SoftwareBean candidate : software) {
                                if (subSoftware.equals(candidate.getSoftwareCode())) {
                                    subBean = candidate;
                                    break;
                                }
                            }
                            if (subBean != null) break;
                        }
                        // The first sub-model found aborts the download. The toast is posted
                        // because this code runs on a worker thread.
                        if (subBean != null) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(FlApplication.sInstance, R.string.not_support_single_download);
                                }
                            });
                            return;
                        }
                    }
                }


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showDialog();
                    }
                });

                // From here the page counts as busy until writeFile2Disk, a failed unzip or
                // onFailure releases it.
                mylistener.SetMessage(page, true);
                // The row at position goes to type 3 at 0 percent before any bytes arrive.
                int[] rowProgress = {position, 3, 0};
                //刷新进度条
                handler.obtainMessage(1001, rowProgress).sendToTarget();

                //单独下载
                String languagePath = softwareBean.getLanguagePath();
                HttpClient httpClient = new HttpClient.Builder().setUrl(SdkConstants.ROOT_URL_FILE).create();

                httpClient.requestDownLoad(languagePath);

                // onReturnData hands the body to a new thread, so writing and unzipping stay off
                // the thread the callback runs on.
                httpClient.setHttpDownLoadListener(new HttpDownLoadCallBack() {
                    @Override
                    public void onReturnData(ResponseBody responseBody) {
                        // 异步写入文件
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 下载写入本地的路径
                                String filePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DOWNLOAD) + "/" + softwareBean.getSoftwareCode() + "_Language_" + softwareBean.getLanguageCode() + System.currentTimeMillis() + ".7z";
                                // The timestamp in the file name gives every attempt its own
                                // archive, so a stale partial file is never appended to. The
                                // download folder is made first when it is missing.
                                File archive = new File(filePath);
                                if (!archive.exists()) {
                                    try {
                                        archive.getParentFile().mkdirs();
                                        archive.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                writeFile2Disk(responseBody, archive, position, softwareBean.getSoftwareCode());
                            }
                        }).start();

                    }

                    @Override
                    public void onFailure(String error) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog();
                                ToastUtil.showToast(FlApplication.sInstance, R.string.download_failed);
                            }
                        });
                        // SetMessage is called directly on the callback's thread, unlike the
                        // dialog and the toast, which are posted.
                        mylistener.SetMessage(page, false);
                    }
                });

            }
        }).start();

    }

    /**
     * 将下载的文件写入本地存储
     *
     * @param body         下载得到的对象
     * @param archive      下载写入本地的文件
     * @param position     列表中的位置
     * @param softwareCode 软件编码
     */
    private void writeFile2Disk(ResponseBody body, File archive, int position, String softwareCode) {
        stop = false;
        long currentLength = 0;
        int currentProgress = 0;
        OutputStream os = null;
        // The body's stream is read in 1024-byte chunks until end of stream or until stop is set.
        // A failing read or write is only printed and ends the loop, so the percent check below
        // decides the outcome. Both streams are closed in finally.
        InputStream is = body.byteStream();
        //总的字节
        long totalLength = body.contentLength();
        LogUtil.dt("dong", "文件总大小: " + totalLength / 1024 + "KB");
        try {
            os = new FileOutputStream(archive);
            byte[] buff = new byte[1024];
            int len = 0;
            while (!stop) {
                if ((len = is.read(buff)) == -1)
                    break;

                os.write(buff, 0, len);

                currentLength += len;

                // This is a whole percent of the bytes written. For example 512000 of 1024000
                // bytes gives 50. The product is taken in long before dividing, so large files do
                // not overflow. Without a known length (-1) it stays 0.
                int progress = totalLength > 0 ? (int) ((currentLength * 100) / totalLength) : 0;
                // A message is sent only when the whole percent rises, so at most 100 progress
                // messages reach the handler, however large the file is.
                if (progress > currentProgress) {


                    int[] rowProgress = {position, 3, progress};
                    //刷新进度条
                    handler.obtainMessage(1001, rowProgress).sendToTarget();
                }
                currentProgress = progress;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtil.dt("dong", "下载完成: " + archive.getAbsolutePath());
        int progress = totalLength > 0 ? (int) ((currentLength * 100) / totalLength) : (stop ? 0 : 100);
        // Anything short of exactly 100 percent, including a read stopped by the stop flag, counts
        // as a failed download, and the file is not unzipped. Without a known length, a read that
        // ran to its end counts as complete.
        if (progress != 100) {
            //证明失败
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    mylistener.SetMessage(page, false);
                    ToastUtil.showToast(FlApplication.sInstance, R.string.download_failed);
                }
            });
        } else {
            String[] codeAndPath = {softwareCode, archive.getAbsolutePath()};
            //解压
            handler.obtainMessage(1002, AppFileUtil.unZipAppFile(codeAndPath[1], AppFilePath.getPath(AppFilePath.ROOT_HUMZOR)) ? 1 : 0, 0, codeAndPath).sendToTarget();
        }


    }


    /**
     * Queues one package's language archive and its sub-model archives through FileDownloader,
     * runs them all at once, and reports through dlListener like a batch. Message 1 is not sent
     * here, so completed() updates mTvProgress and mPb without making the progress row visible.
     */
    public void downloadSingleApp(SoftResponse.DataBean.SoftwareBean softwareBean) {
        if (downloadSize > 0)
            return;
        if (softwareBean == null)
            return;


        new Thread(new Runnable() {
            @Override
            public void run() {
                // The host is told the page is busy before the tasks exist. downloadSize is set
                // only once they are queued, so until then the counter does not block another
                // download on this page.
                mylistener.SetMessage(page, true);

                taskList.clear();


                String filePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU);
                filePath = filePath + File.separator + "root_HD_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";
                //  当前语言的文件不存在时使用英文版
                if (!new File(filePath).exists()) {
                    filePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU);
                    filePath = filePath + File.separator + "root_HD_EN.json";
                }
                List<RootBean.MenuBean.SoftwareBean> softBeans = AppFileUtil.getSofts(filePath);

                String subDiag = null;
                //获取需要安装或升级车型的SubDiag值
                for (RootBean.MenuBean.SoftwareBean softBean : softBeans) {
                    String softCode = softwareBean.getSoftwareCode();
                    if (("SCAN/" + softCode).equals(softBean.getDiagDir())) {
                        subDiag = softBean.getSubDiagDir();
                        break;
                    }

                }

                List<SoftResponse.DataBean> dataBeans = activity.getAllData();

                if (dataBeans != null && !dataBeans.isEmpty() && !TextUtils.isEmpty(subDiag)) {
                    LogUtil.dt("dong", "获取subDiag路径： " + subDiag);
                    String[] subDiagPaths = subDiag.split(",");

                    for (String diagPath : subDiagPaths) {

                        String subSoftware = diagPath.substring(5);
                        //在activity的全部数据里面查找对应得语言包下载路径
                        SoftResponse.DataBean.SoftwareBean subBean = null;
                        for (SoftResponse.DataBean dataBean : dataBeans) {
                            List<SoftResponse.DataBean.SoftwareBean> software = dataBean.getSoftware();
                            for (SoftResponse.DataBean.SoftwareBean candidate : software) {
                                if (subSoftware.equals(candidate.getSoftwareCode())) {
                                    subBean = candidate;
                                    break;
                                }
                            }
                            if (subBean != null) break;
                        }
                        if (subBean != null) {
                            LogUtil.dt("dong", "找到附加车型需要下载 ： " + subBean.getLanguagePath() + "  softwareCode: " + subBean.getSoftwareCode());
                            //将softwarecode的 语言包添加到任务列表里面去
                            taskList.add(FileDownloader.getImpl().create(SdkConstants.ROOT_URL_FILE + subBean.getLanguagePath())
                                    .setPath(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DOWNLOAD) + "/" + subBean.getSoftwareCode() + "_" + subBean.getLanguageCode() + ".7z")
                                    .setTag("tag_" + 3 + "_" + subBean.getSoftwareCode())
                                    .setTag(AppDownLoadAdapter.SUB_BEAN, subBean)
                            );

                        }

                    }
                }
                // 添加语言包
                LogUtil.dt("dong", "车型语言包下载 ： " + softwareBean.getLanguagePath() + "  softwareCode: " + softwareBean.getSoftwareCode());
                taskList.add(FileDownloader.getImpl().create(SdkConstants.ROOT_URL_FILE + softwareBean.getLanguagePath())
                        .setPath(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_DOWNLOAD) + "/" + softwareBean.getSoftwareCode() + "_Language_" + softwareBean.getLanguageCode() + ".7z")
                        .setTag("tag_" + "0" + "_" + softwareBean.getSoftwareCode()));

                // As in the batch path, the total includes the sub-model tasks; here all tasks
                // run in parallel.
                downloadSize = taskList.size();
                mQueueSet = new FileDownloadQueueSet(dlListener);
                // downloadTogether starts every task at once, so sub-model and main archives may
                // finish in any order.
                mQueueSet.downloadTogether(taskList);
                mQueueSet.setCallbackProgressMinInterval(200);
                mQueueSet.setAutoRetryTimes(2);
                mQueueSet.start();
            }
        }).start();


    }

    /**
     * Current FileDownloader queue. onStart and onStop adjust its progress callbacks.
     */
    private FileDownloadQueueSet mQueueSet;

    /**
     * Store of vehicle records that tells which package versions are installed, per serial and
     * language.
     */
    private VehicleService dao = VehicleService.instance();
    /**
     * Nonzero means a queued download is in progress on this page, and every download entry point
     * returns early while it is above 0. It goes back to 0 when the batch ends.
     */
    private int downloadSize = 0;   // 下载总数
    /**
     * Counts tasks whose archive unzipped and passed the adapter's completion check.
     */
    private int mAppFinishSize;    // 下载完成数
    /**
     * Chooses the toast when the batch ends: the failure toast if any task left the batch,
     * otherwise the all-completed toast.
     */
    private boolean mAppFailed;    // a task of the running batch has failed


    /**
     * Zero when no FileDownloader queue is running on this page.
     */
    public int getDownloadingSize() {
        return downloadSize;
    }

    /**
     * Tasks of the latest batch or single queue, rebuilt each time one starts.
     */
    private List<BaseDownloadTask> taskList = new ArrayList<>();

    /**
     * Shared by every queue this page builds. Each callback maps the task's tag back to a row by
     * code and ignores tasks whose code is not among the adapter's rows, as can be the case for
     * sub-model codes.
     */
    private FileDownloadLargeFileListener dlListener = new FileDownloadLargeFileListener() {

        @Override
        protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {

            // Marks the task's row as downloading, type 3, once the task is pending.
            List<SoftResponse.DataBean.SoftwareBean> mAdapterData = mAdapter.getData();
            if (mAdapterData.isEmpty())
                return;
            String tag = (String) task.getTag();
            String softwareCode = tag.substring(6);

            int position = -1;
            for (int i = 0; i < mAdapterData.size(); i++) {
                if (softwareCode.equals(mAdapterData.get(i).getSoftwareCode())) {
                    position = i;
                    break;
                }
            }

            if (position == -1) {
                return;
            }

            mAdapter.setDownloadType(position, 3);
            mAdapter.notifyItemChanged(position);
        }

        @Override
        protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {

            List<SoftResponse.DataBean.SoftwareBean> mAdapterData = mAdapter.getData();
            if (mAdapterData.isEmpty())
                return;
            String tag = (String) task.getTag();
            String softwareCode = tag.substring(6);

            int position = -1;
            //找到tag对应列表中的位置
            for (int i = 0; i < mAdapterData.size(); i++) {
                if (softwareCode.equals(mAdapterData.get(i).getSoftwareCode())) {
                    position = i;
                    break;
                }
            }
            //未找到对应的
            if (position == -1) {
                return;
            }

            int speed = task.getSpeed();
            //刷新进度条
            int progress = (int) ((double) soFarBytes / totalBytes * 100.0);
            mAdapter.setDownloadProgress(position, 3, progress, speed);
            mAdapter.notifyItemChanged(position);


        }

        @Override
        protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
        }

        // Unzips on a new thread, then returns to the handler's thread for the adapter and counter
        // updates. mAppFinishSize rises only when the adapter reports the task complete. When it
        // reaches downloadSize, for example on the 4th of 4 tasks, the batch ends: the counters
        // reset, the row is hidden, the checked codes are remembered and the selection is cleared.
        @Override
        protected void completed(BaseDownloadTask task) {
            // 解压缩
            new Thread(() -> {
                // The target file path is the archive path set when the task was built.
                if (AppFileUtil.unZipAppFile(task.getTargetFilePath(), AppFilePath.getPath(AppFilePath.ROOT_HUMZOR))) {
                    handler.post(() -> {
                        boolean completedEvent = mAdapter.setCompletedEvent(task);
                        if (!completedEvent) {
                            LogUtil.d("Rx加密失败");
                            DownloadError(task);
                        } else {
                            LogUtil.i("Rx加密成功，保存文件流程结束");
                            //下载成功后，校验文件是否全部下载
                            if (mAdapter.IsCompleted(task, mSerial)) {
                                mAppFinishSize++;
                                mTvProgress.setText(mAppFinishSize + "/" + downloadSize);
                                mPb.setProgress(mAppFinishSize);
                                if (mAppFinishSize == downloadSize) {
                                    LogUtil.i("Rx全部下载完毕！");
                                    downloadSize = 0;
                                    mAppFinishSize = 0;
                                    mRlProgress.setVisibility(View.GONE);
                                    ArrayList<String> mCheckedCodeData = mAdapter.getmCheckedCodeData();

                                    allCheckData.addAll(mCheckedCodeData);
                                    LogUtil.dt("FIOF", "allCheckData:" + allCheckData);
                                    mAdapter.allUnSelect();
                                    ToastUtil.showToast(FlApplication.sInstance, mAppFailed ? R.string.download_failed : R.string.all_download_completed);
                                    mAppFailed = false;
                                    mylistener.SetMessage(page, false);

                                }

                            }

                        }

                    });

                } else {
                    // A failed unzip counts as a failed task and leaves the batch.
                    handler.post(() -> DownloadError(task));

                }

            }).start();

        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            // The failing task leaves the batch before the row lookup, so the counters change even
            // when the row is not shown.
            leaveBatch();
            List<SoftResponse.DataBean.SoftwareBean> mAdapterData = mAdapter.getData();
            if (mAdapterData.isEmpty())
                return;
            String tag = (String) task.getTag();
            String softwareCode = tag.substring(6);

            int position = -1;
            for (int i = 0; i < mAdapterData.size(); i++) {
                if (softwareCode.equals(mAdapterData.get(i).getSoftwareCode())) {
                    position = i;
                    break;
                }
            }

            if (position == -1) {
                return;
            }

            boolean netWorkAvailable = NetworkUtils.isNetWorkAvailable(FlApplication.sInstance);
            LogUtil.dt(TAG, " position=" + position + "    error ");
            // Without network the row simply goes back to 0.
            if (!netWorkAvailable) {
                mAdapter.setDownloadType(position, 0);
                mAdapter.notifyItemChanged(position);
            } else {
                // When the network is up, the adapter decides whether to retry. A retry marks the
                // task to download again from scratch rather than resume once it is started again;
                // nothing here starts it, so the row goes back to 0 either way.
                if (mAdapter.setErrorEventReDownload(task)) {
                    task.setForceReDownload(true);
                }
                mAdapter.setDownloadType(position, 0);
                mAdapter.notifyItemChanged(position);
            }
        }

        @Override
        protected void warn(BaseDownloadTask task) {

        }
    };

    /**
     * A queued task has failed and leaves the batch: the total drops by one, and once the finished
     * tasks reach it, the page is released as after a completed batch, which then tells of the
     * failure rather than of all downloads completed.
     */
    private void leaveBatch() {
        downloadSize--;
        mAppFailed = true;
        // For example, with 3 tasks and 2 finished, a failure drops the total to 2, which the 2
        // finished tasks reach, so the batch ends with a failure toast. With only 1 finished, the
        // batch waits for the last task.
        if (mAppFinishSize >= downloadSize) {
            downloadSize = 0;
            mAppFinishSize = 0;
            mAppFailed = false;
            mRlProgress.setVisibility(View.GONE);
            mAdapter.allUnSelect();
            ToastUtil.showToast(FlApplication.sInstance, R.string.download_failed);
            mylistener.SetMessage(page, false);
        }
    }

    /*当软件下载错误时*/

    private void DownloadError(BaseDownloadTask task) {

        // The task leaves the batch. The row is reset to "not installed" (0) only if the tag's
        // code is in the current adapter data. The toast is shown either way.
        leaveBatch();
        // This toast comes on top of the one leaveBatch shows when it ends the batch.
        ToastUtil.showToast(FlApplication.sInstance, R.string.download_failed);
        List<SoftResponse.DataBean.SoftwareBean> mAdapterData = mAdapter.getData();
        if (mAdapterData.isEmpty())
            return;

        String tag = (String) task.getTag();
        String softwareCode = tag.substring(6);

        int position = -1;
        for (int i = 0; i < mAdapterData.size(); i++) {
            if (softwareCode.equals(mAdapterData.get(i).getSoftwareCode())) {
                position = i;
                break;
            }
        }

        if (position == -1) {
            return;
        }
        mAdapter.setDownloadType(position, 0);
        mAdapter.notifyItemChanged(position);
    }


    /**
     * Failure path of downloadSingleApp2. It closes the loading dialog, releases the page and
     * resets the row to 0 when the code is shown. It leaves the batch counters alone, since that
     * path never sets them.
     */
    private void DownloadError(String softwareCode) {
        dismissDialog();
        mylistener.SetMessage(page, false);
        ToastUtil.showToast(FlApplication.sInstance, R.string.download_failed);
        List<SoftResponse.DataBean.SoftwareBean> mAdapterData = mAdapter.getData();
        if (mAdapterData.isEmpty())
            return;

        int position = -1;
        for (int i = 0; i < mAdapterData.size(); i++) {
            if (softwareCode.equals(mAdapterData.get(i).getSoftwareCode())) {
                position = i;
                break;
            }
        }

        if (position == -1) {
            return;
        }

        mAdapter.setDownloadType(position, 0);
        mAdapter.notifyItemChanged(position);

    }


    @Override
    public void onStop() {
        // Progress callbacks stop while the page is not visible, and onStart sets the interval
        // again.
        super.onStop();
        if (mQueueSet != null) {
            mQueueSet.disableCallbackProgressTimes();
        }
    }


    /**
     * 网络断开提示，跳转至网络设置
     */
    private static boolean networkDialogClosed = true;

    private void showNoNetworkDialog() {
        // networkDialogClosed is static, so at most one network dialog is open across all pager
        // pages. Either button resets it.
        if (networkDialogClosed) {
            networkDialogClosed = false;
            final CustomDialog dialog = new CustomDialog(getContext());
            dialog.show();
            dialog.setHintText(getString(R.string.network_connection_hint));
            dialog.setRightButton(R.string.dialog_ok,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            NetworkUtils.GoSetting(getActivity());
                            dialog.dismiss();
                            networkDialogClosed = true;
                        }
                    });
            dialog.setLeftButton(R.string.dialog_cancel, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    networkDialogClosed = true;
                }
            });
        }
    }
}
