/*
 * Backs a ListView of data stream rows (DataStreamUI), each showing a name, a coloured value with
 * its unit, an optional range and icons that toggle a wave container and a meter container.
 * Per-row state sits in three public maps keyed by position: check mark, wave shown and meter
 * shown. The constructor seeds them with false for every row, and setDatas seeds any positions the
 * maps lack. getView reuses views through a ViewHolder kept in the view tag and rebuilds each
 * row's text and visibility from the item and the maps. Its click handlers change a map entry and
 * the visible views directly, without notifying. State follows the position rather than the item,
 * so after a list change it applies to whatever item now sits at that index.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.entity.DataStreamUI;
import com.SoldeLor.nl100.view.CircleMeterMaxMinView;
import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataStreamAdapter extends BaseAdapter {
    private Context mContext;
    private List<DataStreamUI> mData;
    //存放已选中的CheckBox的id
    public HashMap<Integer,Boolean> selectCheckBoxs = new HashMap<>();
    //存放已选中的wave的id.
    public HashMap<Integer,Boolean> selectShowWaves = new HashMap<>();
    /**
     * Whether the meter container is open for each position; toggled by the dashboard icon.
     */
    public HashMap<Integer,Boolean> selectShowMeter = new HashMap<>();
    /**
     * Read on every getView, so a change shows once rows are redrawn.
     */
    public boolean isNeedShowMinMax = false;

    public DataStreamAdapter(Context mContext, List<DataStreamUI> mData) {
        this.mContext = mContext;
        this.mData = mData;
        // Every position of the initial list is seeded with false; setDatas seeds the positions it
        // adds.
        for (int i=0;i<mData.size();i++) {
            selectCheckBoxs.put(i, false);
        }
        for (int i=0;i<mData.size();i++) {
            selectShowWaves.put(i, false);
        }
        for (int i=0;i<mData.size();i++) {
            selectShowMeter.put(i, false);
        }
    }

    @Override
    public int getCount() {
        // The constructor already dereferences the list, so a null list throws there.
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        // getItem always returns null and getItemId always returns 0, so row data is reachable
        // only through the list itself.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolder holder;
        // A fresh view is inflated only when none is recycled; a recycled view brings its holder
        // back through the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_data_stream, parent, false);
            holder.tvName = view.findViewById(R.id.tv_name);
            holder.tvValue = view.findViewById(R.id.tv_value);
            holder.tvRange = view.findViewById(R.id.tv_range);
            holder.ivDashboard = view.findViewById(R.id.iv_dashboard);
            holder.ivGraph = view.findViewById(R.id.iv_graph);
            holder.mMeterCmv = view.findViewById(R.id.lc_dia_item_datastream_meter);
            holder.mWaveLc = view.findViewById(R.id.lc_dia_item_datastream_wave);
            holder.mMeterContainerLl = view.findViewById(R.id.ll_dia_item_datastream_container_meter);
            holder.mWaveContainerLl = view.findViewById(R.id.ll_dia_item_datastream_container);
            holder.cb = view.findViewById(R.id.cb_datastream_select);
            holder.llCheck = view.findViewById(R.id.ll_check);
            // 将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag
            view.setTag(holder);
        }else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        //给控件赋值
        DataStreamUI ds = mData.get(position);
        holder.tvName.setText(ds.name);
        // The value is drawn in blue #58a1ff and the unit in black with a font size of 24 (38 -
        // 14).
        int size = 38;
        holder.tvValue.setText(Html.fromHtml("<font size=\"" + size + "\" color=\"#58a1ff\">" + ds.value + "</font>" +
                "<font size=\"" + (size - 14) + "\" color=\"#000000\">" + ds.unit + "</font>"));
        //设置是否显示仪表
        if (ds.isHaveMeter) {
            if (isNeedShowMinMax) {
                holder.tvRange.setVisibility(View.VISIBLE);
                try {
                    // Out-of-range values turn pink #FF4081; e.g. with minNumber 0 and maxNumber
                    // 100, 120 is pink and 50 stays blue, and the range text reads "[0 - 100]"
                    // from the string fields.
                    if (ds.valueNumber < ds.minNumber || ds.valueNumber > ds.maxNumber) {
                        holder.tvValue.setText(Html.fromHtml("<font size=\"" + size + "\" color=\"#FF4081\">" + ds.value + "</font>" +
                                "<font size=\"" + (size - 14) + "\" color=\"#000000\">" + ds.unit + "</font>"));
                    } else {
                        holder.tvValue.setText(Html.fromHtml("<font size=\"" + size + "\" color=\"#58a1ff\">" + ds.value + "</font>" +
                                "<font size=\"" + (size - 14) + "\" color=\"#000000\">" + ds.unit + "</font>"));
                    }
                    holder.tvRange.setText("[" + ds.min + " - " + ds.max + "]");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                holder.tvRange.setVisibility(View.GONE);
            }
        }else{
            holder.tvRange.setVisibility(View.GONE);
        }
        // 设置记录折线图位置
        holder.mWaveLc.setTag(position);
        if (ds.isHaveWave){
            holder.ivGraph.setVisibility(View.VISIBLE);
        }else{
            holder.ivGraph.setVisibility(View.GONE);
        }

        if (ds.isHaveMeter) {
            holder.ivDashboard.setVisibility(View.VISIBLE);
        }else{
            holder.ivDashboard.setVisibility(View.GONE);
        }

        // A position missing from the map hides the container rather than unboxing null.
        if ((selectShowWaves.get(position) != null)){
            boolean isShow = selectShowWaves.get(position);
            if (isShow){
                holder.mWaveContainerLl.setVisibility(View.VISIBLE);
            }else{
                holder.mWaveContainerLl.setVisibility(View.GONE);
            }
        }else{
            holder.mWaveContainerLl.setVisibility(View.GONE);
        }

        if ((selectShowMeter.get(position) != null)) {
            boolean isShow = selectShowMeter.get(position);
            if (isShow) {
                holder.mMeterContainerLl.setVisibility(View.VISIBLE);
            } else {
                holder.mMeterContainerLl.setVisibility(View.GONE);
            }
        }else{
            holder.mMeterContainerLl.setVisibility(View.GONE);
        }
        // The range is shown only for rows with a meter while min/max display is on.
        if (isNeedShowMinMax && ds.isHaveMeter){
            holder.tvRange.setVisibility(View.VISIBLE);
        }else{
            holder.tvRange.setVisibility(View.GONE);
        }
        //设置打点 被选中与未选中两种效果
        if (selectCheckBoxs.get(position) != null) {
            holder.cb.setSelected(selectCheckBoxs.get(position));
        }
        // Set on every bind so the captured position matches the row this view now shows.
        holder.llCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position's entry was seeded by the constructor or by setDatas.
                boolean check = !selectCheckBoxs.get(position);
                selectCheckBoxs.put(position, check);
                holder.cb.setSelected(check);

            }
        });

        //控制波形显示
        holder.ivGraph.setTag(position);
        // The tag was set on the line above, so this check holds and the listener is attached on
        // every bind.
        if (position == (Integer) holder.ivGraph.getTag()) {
            holder.ivGraph.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the map entry and the container at once; the icon is marked selected
                    // while the wave is hidden and unselected while it is shown.
                    if (selectShowWaves.get(position)) {//显示的时候
                        holder.mWaveContainerLl.setVisibility(View.GONE);
                        selectShowWaves.put(position, false);
                        holder.ivGraph.setSelected(true);
                    } else {//未显示的时候
                        holder.mWaveContainerLl.setVisibility(View.VISIBLE);
                        selectShowWaves.put(position,true);
                        holder.ivGraph.setSelected(false);
                    }
                }
            });
        }
        //控制仪表盘显示
        holder.ivDashboard.setTag(position);
        if (position == (Integer) holder.ivDashboard.getTag()) {
            holder.ivDashboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same toggle as the wave icon, applied to the meter map and container.
                    if (selectShowMeter.get(position)) {
                        holder.mMeterContainerLl.setVisibility(View.GONE);
                        selectShowMeter.put(position, false);
                        holder.ivDashboard.setSelected(true);
                    } else {
                        holder.mMeterContainerLl.setVisibility(View.VISIBLE);
                        selectShowMeter.put(position, true);
                        holder.ivDashboard.setSelected(false);
                    }
                }
            });
        }
        return view;
    }

    public static class ViewHolder {
        public TextView tvName;
        public TextView tvValue;
        public ImageView ivDashboard;
        public ImageView ivGraph;
        public CircleMeterMaxMinView mMeterCmv;
        public LineChart mWaveLc;
        public LinearLayout mMeterContainerLl;
        public LinearLayout mWaveContainerLl;
        public ImageView cb;
        public TextView tvRange;
        public LinearLayout llCheck;
    }
    //clear select item
    public void clearSelectItem(){
        // Resets keys 0 to size-1, which covers every entry because keys are seeded contiguously
        // from 0; it does not notify, so visible rows keep their marks until redrawn.
        for(int i = 0;i<selectCheckBoxs.size();i++){
            selectCheckBoxs.put(i, false);
        }
    }

    public void clearSelectWave(){
        // Clears only the wave map; open meters stay open.
        for(int i = 0;i<selectShowWaves.size();i++){
            selectShowWaves.put(i, false);
        }
    }

    /**
     * Replaces the list without notifying. Old per-position state carries over, positions the
     * maps lack are seeded with false, and the caller must call notifyDataSetChanged.
     */
    public void setDatas(List<DataStreamUI> list) {
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mData = list;
        // Keys beyond the new size are kept; e.g. going from 5 rows to 3 leaves keys 3 and 4, and
        // a null list throws here.
        for (int i = 0; i < mData.size(); i++) {
            if (!selectCheckBoxs.containsKey(i)) selectCheckBoxs.put(i, false);
            if (!selectShowWaves.containsKey(i)) selectShowWaves.put(i, false);
            if (!selectShowMeter.containsKey(i)) selectShowMeter.put(i, false);
        }
    }
}
