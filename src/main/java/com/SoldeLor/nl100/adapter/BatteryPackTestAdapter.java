/*
 * Shows battery pack test readings as a RecyclerView list, with one BatteryPackBean per row, and
 * colours each value from comparisons against stored thresholds and against extremes supplied by
 * the owning BatteryPackTestActivity. The bean's pid picks how a row is drawn: 3 is a title row, 1
 * is checked against the preference thresholds and the activity's max/min voltage, and 2 is
 * checked against the activity's max/min temperature. bindData does all of the drawing for
 * onBindViewHolder. setDatas swaps the list and redraws every row, and a click listener is
 * attached to rows only if one is registered before they are bound.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.activity.BatteryPackTestActivity;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class BatteryPackTestAdapter extends RecyclerView.Adapter<BatteryPackTestAdapter.MyViewHolder> {
    private Context mContext;
    private List<BatteryPackBean> mDatas;
    private BatteryPackTestActivity activity;
    private LayoutInflater inflater;
    public BatteryPackTestAdapter(Context mContext, List<BatteryPackBean> mDatas) {
        this.mContext = mContext;
        this.mDatas = mDatas;
        // The cast needs the context to be a BatteryPackTestActivity, or construction throws
        // ClassCastException; bindData reads its extremes and preferences through this field.
        activity = (BatteryPackTestActivity) mContext;
        inflater = LayoutInflater.from(mContext);
    }

    /**
     * pid selects the rendering in bindData; normal rows show display while title rows (pid 3)
     * show name, and display has no setter.
     */
    public static class BatteryPackBean {
        private String value;
        private String name;
        private String display;
        private int pid;

        public BatteryPackBean(int pid, String name, String value, String display) {
            this.pid = pid;
            this.name = name;
            this.value = value;
            this.display = display;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getPid() {
            return pid;
        }

        public void setPid(int pid) {
            this.pid = pid;
        }

        public String getDisplay() {
            return display;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_battery_pack_test,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        bindData(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, and bindData guards the same case.
        return mDatas == null ? 0 : mDatas.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mName;
        TextView mValue;

        MyViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.tv_name);
            mValue = itemView.findViewById(R.id.tv_value);
        }
    }

    /**
     * Guards against a null list and out-of-range positions, then writes text and picks one of
     * several background drawables; later matches override earlier ones.
     */
    private void bindData(final MyViewHolder holder, final int position) {
        if (mDatas == null) {
            return;
        }
        if (position >= mDatas.size()) {
            return;
        }
        BatteryPackBean bean = mDatas.get(position);
        // pid 3 is a title row: name only, no value
        if (bean.pid == 3) {
            holder.mValue.setVisibility(View.GONE);
            holder.mName.setText(bean.getName());
            return;
        }

        // Holders are recycled, so the visibility and the default blue2 background are reset here
        // to undo a title row's GONE or an earlier highlight.
        holder.mValue.setVisibility(View.VISIBLE);
        holder.mValue.setBackgroundResource(R.drawable.shape_blue2_radius_40);
        // An empty value shows four spaces rather than an empty string, and no comparison is run
        // for it.
        if (StringUtils.isEmpty(bean.value)) {
            holder.mValue.setText("    ");
        } else {
            holder.mValue.setText(bean.value);
        }
        holder.mName.setText(bean.getDisplay());
        if (!StringUtils.isEmpty(bean.value)) {
            if(bean.pid == 1){
                // Thresholds apply only when min >= 0 and max > 0; e.g. with min 2.5 and max 4.2,
                // "2.400" gets red2, "0.000" keeps the default, "4.300" gets red2, and values in
                // between are matched exactly against the activity's max (red) then min (blue), so
                // blue wins if both match.
                if(PreferencesUtil.getMinCankaoVoltage(activity) >= 0 && PreferencesUtil.getMaxCankaoVoltage(activity) > 0){
                    // A value that is not a float throws here and is caught, leaving the default
                    // blue2 background.
                    try {
                        if (Float.parseFloat(bean.value) <= PreferencesUtil.getMinCankaoVoltage(activity) )
                    {
                        if (!bean.value.equals("0.000")) {
                            holder.mValue.setBackgroundResource(R.drawable.shape_red2_radius_40);
                        }
                    }else{
                            if(Float.parseFloat(bean.value) >= PreferencesUtil.getMaxCankaoVoltage(activity)){
                                holder.mValue.setBackgroundResource(R.drawable.shape_red2_radius_40);
                            } else {
                                if (Float.parseFloat(bean.value) == activity.getMaxVoltage()) {
                                    holder.mValue.setBackgroundResource(R.drawable.shape_red_radius_40);
                                }
                                if (Float.parseFloat(bean.value) == activity.getMinVoltage()) {
                                    holder.mValue.setBackgroundResource(R.drawable.shape_blue_radius_40);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    // Without usable thresholds only exact equality with the activity's max/min
                    // voltage is highlighted.
                    try {
                        if (Float.parseFloat(bean.value) == activity.getMaxVoltage()) {
                            holder.mValue.setBackgroundResource(R.drawable.shape_red_radius_40);
                        }
                        if (Float.parseFloat(bean.value) == activity.getMinVoltage()) {
                            holder.mValue.setBackgroundResource(R.drawable.shape_blue_radius_40);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if(bean.pid == 2) {
                try {
                    // A max or min temperature of 0 disables that highlight, so no value is
                    // matched against it.
                    if (activity.getMaxTemp() == 0) {
                    } else {
                        if (Float.parseFloat(bean.value) == activity.getMaxTemp()) {
                            holder.mValue.setBackgroundResource(R.drawable.shape_red_radius_40);
                        }
                    }
                    if (activity.getMinTemp() == 0) {
                    } else {
                        if (Float.parseFloat(bean.value) == activity.getMinTemp()) {
                            holder.mValue.setBackgroundResource(R.drawable.shape_blue_radius_40);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The listener is attached only while one is registered, and the position is read at click
        // time through getLayoutPosition, so later moves of the row are followed.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(v, holder.getLayoutPosition());
                }
            });
        }
    }

    public void setDatas(List<BatteryPackBean> list) {
        // null becomes an empty list so getItemCount and bindData keep working; every row is then
        // redrawn.
        mDatas = list == null ? new ArrayList<BatteryPackBean>() : list;
        notifyDataSetChanged();
    }

    private OnItemClickListener mOnItemClickListener;
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }
}
