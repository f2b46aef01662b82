/*
 * Shows a grid of downloadable software packs, each a SoftwareBean whose isDownloadType decides
 * which views its row shows, and keeps the software codes the user has picked in mCheckedCode.
 * Selection changes come from row clicks, download-icon clicks, allSelect and allUnSelect, and the
 * hosting StoreViewPagerFragment can block those clicks while downloads run. Download callbacks
 * find a row by cutting a six-character prefix off the task tag to get a software code.
 * setCompletedEvent records the task id and adds the encrypted file; IsCompleted must come after
 * it, because it needs that id before it marks the row installed and replaces the Vehicle database
 * record.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.db.bean.Vehicle;
import com.SoldeLor.nl100.db.service.VehicleService;
import com.SoldeLor.nl100.fragment.StoreViewPagerFragment;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.net.response.SoftResponse.DataBean.SoftwareBean;
import com.SoldeLor.nl100.utils.AppFileUtil;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.StringUtils;
import com.SoldeLor.nl100.utils.TimestampUtil;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.SoldeLor.nl100.view.RoundProgressBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.liulishuo.filedownloader.BaseDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppDownLoadAdapter extends RecyclerView.Adapter<AppDownLoadAdapter.MyViewHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    private List<SoftwareBean> mData;
    /**
     * Software codes of the picked rows, kept by code rather than position so a pick survives
     * rebinding; the click paths check for an existing code before adding one.
     */
    private ArrayList<String> mCheckedCode;
    private VehicleService dao = VehicleService.instance();
    private String mLanguage;
    private StoreViewPagerFragment fragment;
    /**
     * Fixed at construction: when true, row icons use the bean's Chinese logo path, otherwise the
     * English one.
     */
    private boolean showLogo;

    public AppDownLoadAdapter(Context context, List<SoftwareBean> data) {
        super();
        this.mContext = context;
        this.mData = data;
        this.inflater = LayoutInflater.from(mContext);
        this.mLanguage = AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE);
        showLogo = StringUtils.useOriginalLogo(context);
        mCheckedCode = new ArrayList<>();
    }

    public void setFragment(StoreViewPagerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns the adapter's own list, so callers see, and can change, the live selection.
     */
    public ArrayList<String> getmCheckedCodeData() {
        return mCheckedCode;
    }

    /**
     * Only rows in state 0 or 1 get picked; rows that are downloading, downloaded or installed
     * stay unpicked.
     */
    public void allSelect() {
        mCheckedCode.clear();
        for (int i = 0; i < mData.size(); i++) {
            SoftwareBean softwareBean = mData.get(i);
            if (softwareBean.isDownloadType == 0 || softwareBean.isDownloadType == 1) {
                mCheckedCode.add(mData.get(i).getSoftwareCode());
            }
        }
        notifyDataSetChanged();
    }

    public void allUnSelect() {
        mCheckedCode.clear();
        notifyDataSetChanged();
    }

    /**
     * A position past the end is ignored; no refresh is triggered here, so the caller has to
     * notify the adapter before the row redraws.
     */
    public void setDownloadType(int position, int downloadType) {
        if (position < mData.size()) {
            mData.get(position).isDownloadType = downloadType;
        }
    }

    public void setDownloadProgress(int position, int downloadType, int downloadProgress, int speed) {
        if (position < mData.size()) {
            mData.get(position).isDownloadType = downloadType;
            mData.get(position).downloadProgress = downloadProgress;
            // For example, a speed of 256 is stored as "256KB/s", which state 3 shows as the row's
            // status text.
            mData.get(position).speed = speed + "KB/s";
        }
    }

    /**
     * Finds the row for the failed task and reports whether its advertised size is positive, by
     * deleting every non-digit and parsing what is left: "12.5MB" becomes "125", giving true. A
     * size with no digits leaves "", whose parse throws NumberFormatException and gives false; an
     * unknown code also gives false.
     */
    public boolean setErrorEventReDownload(BaseDownloadTask task) {
        try {
            // The tag starts with a six-character prefix shaped like "tag_3_", so everything after
            // it is the software code.
            String code = ((String) task.getTag()).substring(6);
            int position = -1;
            for (int i = 0; i < mData.size(); i++) {
                if (code.equals(mData.get(i).getSoftwareCode())) {
                    position = i;
                    break;
                }
            }
            if (position == -1) {
                return false;
            }
            String soft_size = mData.get(position).getSize();
            Pattern pt = Pattern.compile("[^0-9]");
            Matcher m = pt.matcher(soft_size);
            return Integer.parseInt(m.replaceAll("").trim()) > 0;

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Key of the sub-model's SoftwareBean on a "tag_3_" task.
     */
    public static final int SUB_BEAN = 3;

    /**
     * Tags starting with "tag_3_" (sub-model packs) go through addEncryptFile with the bean the
     * task carries, without any row being touched. Otherwise the task id is recorded on the row,
     * and the result is whatever addEncryptFile returns.
     */
    public boolean setCompletedEvent(BaseDownloadTask task) {
        String tag = ((String) task.getTag());
        // Sub-model tasks skip the row lookup entirely, so no row's state or id list changes for
        // them.
        if (tag.startsWith("tag_3_")) {
            return AppFileUtil.addEncryptFile((SoftwareBean) task.getTag(SUB_BEAN));
        }
        String code = tag.substring(6);
        int position = -1;
        for (int i = 0; i < mData.size(); i++) {
            if (code.equals(mData.get(i).getSoftwareCode())) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            return false;
        }
        if (position < mData.size()) {
            SoftwareBean softwareBean = mData.get(position);
            // IsCompleted later requires this id list to be non-empty, so this call must come
            // first for the row to be marked installed.
            softwareBean.downloadId.add(Integer.valueOf(task.getId()));
            LogUtil.dt("Tag=" + task.getTag() + "  Id =" + task.getId() + " position：" + position);
            return AppFileUtil.addEncryptFile(softwareBean);
        }
        return false;
    }

    /**
     * For a pack finished without a download task: the fixed id 1 is added so that IsCompleted's
     * id check passes.
     */
    public boolean setCompletedEvent(String softwareCode) {
        int position = -1;
        for (int i = 0; i < mData.size(); i++) {
            if (softwareCode.equals(mData.get(i).getSoftwareCode())) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            return false;
        }
        if (position < mData.size()) {
            SoftwareBean softwareBean = mData.get(position);
            softwareBean.downloadId.add(Integer.valueOf(1));
            return AppFileUtil.addEncryptFile(softwareBean);
        }
        return false;
    }

    /**
     * Marks the row installed (state 5), redraws it and rewrites its Vehicle record, but only when
     * setCompletedEvent has already added a download id; otherwise it returns false and changes
     * nothing.
     */
    public boolean IsCompleted(BaseDownloadTask task, String softwareName) {
        if (((String) task.getTag()).startsWith("tag_3_")) {
            // A sub-model pack gets its Vehicle record from the bean the task carries.
            instVehicle(softwareName, (SoftwareBean) task.getTag(SUB_BEAN));
            return true;
        }
        String code = ((String) task.getTag()).substring(6);
        int position = -1;
        for (int i = 0; i < mData.size(); i++) {
            if (code.equals(mData.get(i).getSoftwareCode())) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            return false;
        }
        if (position < mData.size()) {
            SoftwareBean softwareBean = mData.get(position);
            if (softwareBean.downloadId.size() >= 1) {
                //标记为已下载且已安装
                softwareBean.isDownloadType = 5;
                if (position != -1) {
                    notifyItemChanged(position);
                }
                instVehicle(softwareName, softwareBean);
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the task version, this one has no download-id check: any code found in the list is
     * marked installed.
     */
    public boolean IsCompleted(String softwareCode, String softwareName) {
        int position = -1;
        for (int i = 0; i < mData.size(); i++) {
            if (softwareCode.equals(mData.get(i).getSoftwareCode())) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            return false;
        }
        if (position < mData.size()) {
            SoftwareBean softwareBean = mData.get(position);
            //标记为已下载且已安装
            softwareBean.isDownloadType = 5;
            if (position != -1) {
                notifyItemChanged(position);
            }
            instVehicle(softwareName, softwareBean);
            return true;
        }
        return false;
    }

    /**
     * Replaces rather than adds: each Vehicle the query returns for this name, code and current
     * language is deleted first. Paths are relative and built from the bean; code "ABC" with
     * language "EN" gives image "ABC/ABC.pngl" and manual "ABC/EN/ABC_EN.pdf", using the platform
     * separator.
     */
    private void instVehicle(String softwareName, SoftwareBean softwareBean) {

        List<Vehicle> oldVehicle = dao.queryVehicleToFileNameAndLanguage(softwareName, softwareBean.getSoftwareCode(), AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE));
        for (Vehicle vehicle : oldVehicle) {
            dao.deleteVehicle(vehicle);
        }
        String dpuImage = softwareBean.getSoftwareCode() + File.separator + softwareBean.getSoftwareCode() + ".pngl";
        String dpuPdfUrlFileName = softwareBean.getSoftwareCode()
                + File.separator + softwareBean.getLanguageCode() + File.separator + softwareBean.getSoftwareCode() + "_" + softwareBean.getLanguageCode() + ".pdf";
        String updateTime = TimestampUtil.getNowTimestamp();
        Vehicle vehicle = new Vehicle(null, softwareName, softwareBean.getSoftwareCode(),
                softwareBean.getCnname(), softwareBean.getEnname(), softwareBean.getTwname(), AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE),
                softwareBean.getVersion(), softwareBean.getLanguageVersion(), dpuImage, dpuPdfUrlFileName, updateTime, null, softwareBean.license, softwareBean.getChargeState());
        dao.insertVehicle(vehicle);
        LogUtil.dt("FYFY", "数据库插入成功");
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_download_gv, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        bindData(holder, position);
    }

    private void bindData(final MyViewHolder holder, final int position) {
        final SoftwareBean appData = mData.get(position);
        holder.appNameTv.setText(appData.vehicleName);
        holder.appVersionTv.setText("V" + appData.getVersion());
        RequestOptions requestOptions = new RequestOptions();
        // The same default car image serves as the placeholder while loading, as the fallback for
        // a null model and as the error image.
        requestOptions = requestOptions.placeholder(R.mipmap.car01).fallback(R.mipmap.car01).error(R.mipmap.car01);

        String logoPath;
        //logo单独处理
        if (showLogo) {
            logoPath = appData.getLogoCn();
        } else {
            logoPath = appData.getLogoEn();
        }
        // An empty path never reaches Glide; any other path is loaded from ROOT_URL_FILE plus that
        // path.
        if (!TextUtils.isEmpty(logoPath)) {
            Glide.with(mContext).load(SdkConstants.ROOT_URL_FILE + logoPath).apply(requestOptions).into(holder.appIconIv);
        } else {
            holder.appIconIv.setImageResource(R.mipmap.car01);
        }


        /**
         *  根据 isDownloadType 显示对应的状态：
         *  0初始化 1需要下载 2取消下载 3正在下载 4下载完成 5已下载且已安装
         */

        switch (appData.isDownloadType) {
            // States 0 and 1 can be picked: they show the check box, the download icon and the
            // pack size.
            case 0:
            case 1:
                holder.ivCheck.setVisibility(View.VISIBLE);
                holder.rpb.setVisibility(View.GONE);
                holder.updateIv.setVisibility(View.VISIBLE);
                holder.updateIv.setImageResource(R.mipmap.oth_sto_ico_dow);
                holder.statusTv.setText(getSize(appData));
                holder.doneTv.setVisibility(View.GONE);
                break;
            case 2:
                holder.ivCheck.setVisibility(View.INVISIBLE);
                holder.rpb.setVisibility(View.GONE);
                holder.updateIv.setVisibility(View.GONE);
                holder.rpb.setVisibility(View.GONE);
                holder.statusTv.setText("");
                holder.doneTv.setVisibility(View.GONE);
                break;
            // While downloading, the progress ring, percentage and speed show only for a picked
            // row; an unpicked row keeps whatever those views held before.
            case 3:
                holder.ivCheck.setVisibility(View.VISIBLE);

                // The selection is read from mCheckedCode: the recycled check box still shows the
                // row it was bound to before.
                if (mCheckedCode.contains(appData.getSoftwareCode())) {
                    holder.rpb.setVisibility(View.VISIBLE);
                    holder.rpb.setProgress(appData.downloadProgress);
                    holder.rpb.setText(appData.downloadProgress + "%");
                    holder.updateIv.setVisibility(View.GONE);
                    holder.statusTv.setText(appData.speed);
                    holder.doneTv.setVisibility(View.GONE);
                }
                break;
            // A finished download keeps its check box visible, but the click handlers below ignore
            // state 4.
            case 4:
                holder.ivCheck.setVisibility(View.VISIBLE);
                holder.rpb.setVisibility(View.GONE);
                holder.updateIv.setVisibility(View.GONE);
                holder.statusTv.setText(mContext.getString(R.string.down_install));
                holder.doneTv.setVisibility(View.GONE);
                break;
            case 5:
                holder.ivCheck.setVisibility(View.INVISIBLE);
                holder.rpb.setVisibility(View.GONE);
                holder.updateIv.setVisibility(View.GONE);
                holder.rpb.setVisibility(View.GONE);
                holder.statusTv.setText("");
                holder.doneTv.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // After the switch, states 0, 1, 3 and 4 leave the check box visible, and only those rows
        // get a row click; other rows clear the listener so a recycled view does not keep the
        // click handler of the row it showed before.
        if (holder.ivCheck.getVisibility() == View.VISIBLE) {
            holder.rlLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows in state 3 or 4 cannot be toggled. While the fragment reports downloads
                    // in progress, clicks are dropped silently, and a fragment that is busy in
                    // another way shows a toast.
                    if (appData.isDownloadType == 3 || appData.isDownloadType == 4) {
                        return;
                    }
                    if (fragment != null && fragment.getDownloadingSize() > 0) {
                        return;
                    }
                    if (fragment != null && fragment.isAnyThingDownloading()) {
                        ToastUtil.showToast(mContext, R.string.download_limited2);
                        return;
                    }
                    // Toggles from the view's selected flag, which the lines after this listener
                    // set from mCheckedCode on every bind.
                    if (!holder.ivCheck.isSelected()) {
                        //选中
                        boolean exists = false;
                        for (String code : mCheckedCode) {
                            if (code.equals(appData.getSoftwareCode())) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            mCheckedCode.add(appData.getSoftwareCode());
                        }
                        holder.ivCheck.setSelected(true);
                    } else {
                        mCheckedCode.remove(appData.getSoftwareCode());
                        holder.ivCheck.setSelected(false);
                    }
                }
            });
        } else {
            holder.rlLayout.setOnClickListener(null);
        }
        // Runs on every bind, so a recycled check box shows this row's pick state.
        if (mCheckedCode.contains(appData.getSoftwareCode())) {
            holder.ivCheck.setSelected(true);
        } else {
            holder.ivCheck.setSelected(false);
        }
        // Tapping the download icon picks the row and asks the fragment to download just this
        // pack; it needs a fragment and no downloads in progress, and it ignores rows in state 3
        // or 4.
        holder.updateIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appData.isDownloadType == 3 || appData.isDownloadType == 4) {
                    return;
                }
                if (fragment == null) {
                    return;
                }
                if (fragment.getDownloadingSize() > 0) {
                    return;
                }
                boolean exists = false;
                for (String code : mCheckedCode) {
                    if (code.equals(appData.getSoftwareCode())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    mCheckedCode.add(appData.getSoftwareCode());
                }
                holder.ivCheck.setSelected(true);
                fragment.downloadSingleApp(appData);
            }
        });
    }

    /**
     * A null or empty size shows as blank text.
     */
    private String getSize(SoftwareBean appData) {
        if (TextUtils.isEmpty(appData.getSize())) {
            return "";
        } else {
            return appData.getSize();
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * A null list becomes an empty one, so getItemCount and the loops never meet null; the picked
     * codes are not cleared when the list changes.
     */
    public void setData(List<SoftwareBean> data) {
        if (data == null) {
            mData = new ArrayList<>();
        } else {
            mData = data;
        }
        notifyDataSetChanged();
    }

    public List<SoftwareBean> getData() {
        if (mData == null) {
            mData = new ArrayList<>();
        }
        return mData;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rlLayout;
        public ImageView ivCheck;
        public ImageView appIconIv;
        public TextView appNameTv;
        public TextView appVersionTv;
        public RoundProgressBar rpb;
        public ImageView updateIv;
        public TextView statusTv;
        public TextView doneTv;

        public MyViewHolder(View itemView) {
            super(itemView);
            rlLayout = itemView.findViewById(R.id.rl_download_item_root);
            ivCheck = itemView.findViewById(R.id.iv_check);
            appIconIv = itemView.findViewById(R.id.iv_icon);
            appNameTv = itemView.findViewById(R.id.tv_name);
            appVersionTv = itemView.findViewById(R.id.tv_version);
            rpb = itemView.findViewById(R.id.rpb);
            updateIv = itemView.findViewById(R.id.iv_update);
            statusTv = itemView.findViewById(R.id.tv_status);
            doneTv = itemView.findViewById(R.id.tv_done);
        }
    }


}
