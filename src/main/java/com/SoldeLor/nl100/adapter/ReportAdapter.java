/*
 * Drives an expandable list of saved reports: each group is a category title from mReports, and
 * each child is an AppData file from the matching inner list of mData. Selection for deletion is
 * kept in mChooseData, one list per group in the same order, so both outer lists must have the
 * same group count. A long press on any child turns on delete mode, which shows the check marks
 * and the bottom bar. Check-mark taps edit mChooseData and report the total through the listener,
 * and delete removes the chosen files from disk and from mData.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.activity.DTCNetWorkActivity;
import com.SoldeLor.nl100.entity.AppData;
import com.SoldeLor.nl100.utils.FileUtils;
import com.SoldeLor.nl100.utils.TimestampUtil;

import java.util.ArrayList;
import java.util.List;

public class ReportAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private List<List<AppData>> mData;
    /**
     * Per-group lists of the children marked for deletion; membership is tested with contains and
     * remove, so it depends on AppData equality.
     */
    private List<List<AppData>> mChooseData;
    private List<String> mReports;
    private ViewGroup mBottomTable;
    private boolean mShowDelete;
    private OnCheckedNumChangeListener mListener;

    public void setOnCheckedNumChangeListener(OnCheckedNumChangeListener listener){
        mListener = listener;
    }

    public ReportAdapter(Context context, List<String> reports, List<List<AppData>> data, ViewGroup bottomTable){
        mContext = context;
        mData = data;
        mBottomTable = bottomTable;
        mReports = reports;
        mChooseData = new ArrayList<>();
        // Sized by the report titles, with one empty selection list per group, so mData is
        // expected to have a list at each of these indexes.
        for (int i = 0; i < reports.size(); i++){
            mChooseData.add(new ArrayList<AppData>());
        }
    }

    @Override
    public int getGroupCount() {
        return mReports.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mData.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Groups and children are looked up by position from mReports and mData inside the view
        // methods, so nothing is returned here.
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        if (view == null){
            view = LayoutInflater.from(mContext).inflate(R.layout.report_parent, null);
        }
        TextView tvTitle = view.findViewById(R.id.tv_title);
        ImageView ivShow = view.findViewById(R.id.iv_show);
        tvTitle.setText(mReports.get(groupPosition));
        ivShow.setSelected(isExpanded);
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.report_child, viewGroup, false);
            viewHolder.ivCheck = view.findViewById(R.id.iv_check);
            viewHolder.tvName = view.findViewById(R.id.tv_name);
            viewHolder.tvTime = view.findViewById(R.id.tv_time);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final AppData appData = mData.get(groupPosition).get(childPosition);
        if (!TextUtils.isEmpty(appData.appName)){
            // appName is read as PREFIX_TIME or PREFIX_LABEL_TIME; for "DS_Engine_<stamp>" the row
            // title becomes "Engine - " followed by the live data title, and the time comes from
            // <stamp>.
            String []name = appData.appName.split("_");
            String type = "";
            String time;
            // Maps the prefix to a localized title; an unknown prefix leaves type empty, so a
            // three-part name shows only its label and the dash.
            switch (name[0]){
                case "MIL":
                    type = mContext.getString(R.string.mil_status);
                    break;
                case "Vehicle":
                    type = mContext.getString(R.string.quick_scan);
                    break;
                case "PB":
                    type = mContext.getString(R.string.pb_toolbar_playback);
                    break;
                case "EI":
                    type = mContext.getString(R.string.dia_toolbar_ecu_info);
                    break;
                case "SMOG":
                    type = mContext.getString(R.string.smog_check);
                    break;
                case "Battery":
                    type = mContext.getString(R.string.battery_test);
                    break;
                case "QS":
                    type = mContext.getString(R.string.dia_toolbar_quick_scan);
                    break;
                case "DS":
                    type = mContext.getString(R.string.report_pdf_live_data);
                    break;
                case "DTC":
                    type = mContext.getString(R.string.report_pdf_dtc_info);
                    break;
            }
            // A name with any part count other than two is read by its third piece, so it needs at
            // least three; the time string is then formatted by TimestampUtil.
            if (name.length == 2){
                time = name[1];
            }else{
                time = name[2];
                type = name[1] + " - " + type;
            }
            viewHolder.tvName.setText(type);
            viewHolder.tvTime.setText(TimestampUtil.ChangeTimestampToDate(time, TimestampUtil.TIME_FORMAT_ONE));
        }

        // Check marks show only in delete mode, and their state is recomputed from mChooseData on
        // every bind, because views are reused across children.
        viewHolder.ivCheck.setVisibility(mShowDelete ? View.VISIBLE : View.GONE);
        viewHolder.ivCheck.setSelected(mChooseData.get(groupPosition).contains(appData));
        viewHolder.ivCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view's selected state mirrors membership, as set just above, so a tap moves
                // the item into or out of its group's list.
                if (view.isSelected()){
                    mChooseData.get(groupPosition).remove(appData);
                }else {
                    mChooseData.get(groupPosition).add(appData);
                }
                // The count is reported before the redraw that refreshes every check mark.
                setCheckedNum();
                notifyDataSetChanged();
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In delete mode a row tap does nothing, so only the check mark changes selection;
                // otherwise the report file at appPath opens in DTCNetWorkActivity.
                if (!mShowDelete) {
                    Intent intent = new Intent(mContext, DTCNetWorkActivity.class);
                    intent.putExtra(DTCNetWorkActivity.UI_TYPE, DTCNetWorkActivity.TYPE_REPORT);
                    intent.putExtra(DTCNetWorkActivity.REPORT_PATH, appData.appPath);
                    mContext.startActivity(intent);
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mShowDelete = true;
                notifyDataSetChanged();
                mBottomTable.setVisibility(View.VISIBLE);
                // Returning true consumes the long press, so the ordinary click that would open
                // the report does not follow it.
                return true;
            }
        });

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void hideDelete() {
        mShowDelete = false;
        // Selections in mChooseData are kept, so entering delete mode again shows them still
        // checked.
        mBottomTable.setVisibility(View.INVISIBLE);
        notifyDataSetChanged();
    }

    public void allSelectCheckItem() {
        for (int i = 0; i < mData.size(); i++){
            // Each group's selection is replaced by a copy of all its children, so repeated calls
            // never duplicate entries.
            mChooseData.get(i).clear();
            mChooseData.get(i).addAll(mData.get(i));
        }
        notifyDataSetChanged();
        setCheckedNum();
    }

    private void setCheckedNum() {
        if (mListener == null) {
            return;
        }
        int num = 0;

        // Sums the sizes of all group selections; with two groups holding 3 and 1 chosen items,
        // the listener receives 4.
        for (int i = 0; i < mChooseData.size(); i++){
            num += mChooseData.get(i).size();
        }
        mListener.onCheckedNumChange(num);
    }

    public void allUnSelectCheckItem() {
        for (int i = 0; i < mChooseData.size(); i++){
            mChooseData.get(i).clear();
        }
        notifyDataSetChanged();
        mListener.onCheckedNumChange(0);
    }

    public void delete(){
        for (int i = 0; i < mChooseData.size(); i++){
            List<AppData> appDataList =  mChooseData.get(i);
            for (int j = 0; j < appDataList.size(); j++){
                AppData appData = appDataList.get(j);
                // Each chosen file is deleted from disk before its entry leaves mData; the loop
                // walks the selection list, which is cleared only afterwards, so removing from
                // mData does not shift it.
                FileUtils.deleteFile(appData.appPath);
                mData.get(i).remove(appData);
            }
            appDataList.clear();
        }
        // The total is reported after every selection list is cleared, so a listener set at this
        // point receives 0.
        setCheckedNum();
        notifyDataSetChanged();
    }

    public interface OnCheckedNumChangeListener {
        void onCheckedNumChange(int num);
    }

    static class ViewHolder {
        ImageView ivCheck;
        TextView tvName;
        TextView tvTime;
    }
}
