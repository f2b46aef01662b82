/*
 * Binds a list of installed apps (AppData) into rows, each with an icon, a name and a check box,
 * and tracks which rows are checked in a static map from position to Boolean that every instance
 * shares. A click on a row or on its check-box area flips that position's entry, and setCheckedNum
 * then counts the true entries and passes the count to the registered listener. The map needs a
 * key for each position from 0 to size-1; the constructor and setNotifyDataSetChanged rebuild it
 * with every entry false, so the latter should be called whenever the list changes.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.entity.AppData;
import com.SoldeLor.nl100.fragment.AppFragment;
import com.SoldeLor.nl100.utils.LogUtil;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppManageAdapter extends CommonAdapter<AppData> {

    /**
     * 用map集合保存
     * 用于记录每个条目的选中状态
     */
    private static HashMap<Integer, Boolean> isSelected;
    private ViewGroup mBottomTable;
    private OnCheckedNumChangeListener mListener;
    private List<AppData> data;

    /**
     * Resets every entry to unchecked for the current list size, so earlier checks are lost, and
     * the listener is not told.
     */
    public void setNotifyDataSetChanged() {
        isSelected = new HashMap<Integer, Boolean>();
        for (int i = 0; i < data.size(); i++) {
            isSelected.put(i, false);
        }
        notifyDataSetChanged();
    }

    public AppManageAdapter(Context context, int layoutId, List<AppData> lists, ViewGroup mBottomTable) {
        super(context, layoutId, lists);
        this.mBottomTable = mBottomTable;
        isSelected = new HashMap<Integer, Boolean>();
        this.data = lists;
        // 初始化数据
        for (int i = 0; i < lists.size(); i++) {
            isSelected.put(i, false);
        }
    }

    /**
     * Each bind appends the check box it bound, so the show and hide methods reach every check box
     * bound so far.
     */
    private List<CheckBox> checkBoxs = new ArrayList<>();

    @Override
    public void convert(ViewHolder holder, final AppData appData, final int position) {
        ImageView icon = holder.getView(R.id.iv_app_manage);
        final CheckBox checkBox = holder.getView(R.id.chb_select_app);
        TextView tv = holder.getView(R.id.tv_app_manage);
        FrameLayout frameLayout = holder.getView(R.id.fl_app_manage);
        RelativeLayout rl_cb = holder.getView(R.id.rl_cb);
        // The position tag lets the rl_cb handler write back to the right key; setClickable(false)
        // leaves the clicks to the surrounding layouts.
        checkBox.setTag(position);
        checkBox.setClickable(false);
        tv.setText(appData.appVehicleName); // 软件名
        File file = new File(appData.appImagePath);
        if (file.exists()) {
            Glide.with(ctx).load(file).into(icon);//图片
        } else {
            icon.setImageResource(R.drawable.default_car);//图片
        }
        checkBoxs.add(checkBox);
        checkBox.setChecked(isSelected.get(position));
        // Flips the entry and redraws the whole list, which rebinds every check box from the map.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isSelected.containsKey(position)) {
                    return;
                }
                LogUtil.dt("dong", "booleanValue: " + isSelected.get(position));
                if (Boolean.FALSE.equals(isSelected.get(position))) {
                    isSelected.put(position, true);
                } else {
                    isSelected.put(position, false);
                }
                setCheckedNum();
                notifyDataSetChanged();
            }
        });
        // Flips the box directly and copies its new state into the map, without a full refresh.
        rl_cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
                LogUtil.d("pos==" + (int) checkBox.getTag()); //当前条目位置
                isSelected.put((int) checkBox.getTag(), checkBox.isChecked());
                setCheckedNum();
            }
        });

    }

    public void dataManagementShowAllView() {
        for (int i = 0; i < checkBoxs.size(); i++) {
            checkBoxs.get(i).setVisibility(View.VISIBLE);
        }
    }

    public void dataManagementGONEAllView() {
        for (int i = 0; i < checkBoxs.size(); i++) {
            checkBoxs.get(i).setVisibility(View.GONE);
        }
    }

    /**
     * Assumes the keys run from 0 to size-1; a map with three entries, for example, gets keys 0, 1
     * and 2 set.
     */
    public void allSelectCheckItem() {
        for (int i = 0; i < isSelected.size(); i++) {
            isSelected.put(i, true);
        }
        setCheckedNum();
    }

    public void allUnSelectCheckItem() {
        for (int i = 0; i < isSelected.size(); i++) {
            isSelected.put(i, false);
        }
        setCheckedNum();
    }

    /**
     * Does nothing when no listener is set. For example, entries {0: true, 1: false, 2: true}
     * report 2.
     */
    private void setCheckedNum() {
        if (mListener == null) {
            return;
        }
        int count = isSelected.size();
        int checkedNum = 0;
        for (int i = 0; i < count; i++) {
            if (isSelected.get(i)) {
                checkedNum++;
            }
        }
        mListener.onCheckedNumChange(checkedNum);
    }

    private CompoundButton.OnCheckedChangeListener checkBoxChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int pos = (int) buttonView.getTag();
            LogUtil.d("pos==" + pos); //当前条目位置
            isSelected.put(pos, isChecked);

            setCheckedNum();
        }
    };

    /**
     * Returning false leaves the long click unconsumed, after the check boxes and the bottom bar
     * have been shown.
     */
    private View.OnLongClickListener imageLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            AppFragment.isLongPressed = true;
            dataManagementShowAllView();
            mBottomTable.setVisibility(View.VISIBLE);
            return false;
        }
    };

    /**
     * 选中数量变化回调
     */
    public interface OnCheckedNumChangeListener {

        void onCheckedNumChange(int num);
    }

    public void setOnCheckedNumChangeListener(OnCheckedNumChangeListener l) {
        mListener = l;
    }

    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }
}
