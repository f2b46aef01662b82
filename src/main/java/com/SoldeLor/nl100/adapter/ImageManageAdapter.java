/*
 * Shows a grid of image paths loaded with Glide, each with a selection CheckBox, and runs a select
 * mode shared with ImageFragment through its static isLongPressed flag. A long press turns the
 * mode on and shows every collected CheckBox and the bottom bar. In that mode a tap flips the
 * image's entry in the static isSelected map; otherwise it opens ShowBigImageActivity at that
 * position. Changes made through these handlers and the select-all methods go through
 * setCheckedNum, which reports the number of selected images to the registered listener.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.activity.ShowBigImageActivity;
import com.SoldeLor.nl100.fragment.ImageFragment;
import com.SoldeLor.nl100.utils.LogUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageManageAdapter extends CommonAdapter<String> {

    private List<String> mData;
    private ViewGroup mBottomTable;
    /**
     * Gains each CheckBox bound in convert, so the show and hide methods can reach rows already on
     * screen.
     */
    private List<CheckBox> checkBoxs = new ArrayList<>();
    /**
     * Static, so every instance shares it, and others read it through getIsSelected. Its keys are
     * positions 0 to size minus one.
     */
    private static HashMap<Integer, Boolean> isSelected = new HashMap<>();
    private OnCheckedNumChangeListener mListener;
    private Context mContext;

    public ImageManageAdapter(Context context, int layoutId, List<String> datas, ViewGroup bottomTable) {
        super(context, layoutId, datas);
        mData = datas;
        mBottomTable = bottomTable;
        mContext = context;
        // Cleared, then filled with false for each position, so the unboxing in convert and in
        // setCheckedNum finds a value for every row of the list given here.
        isSelected.clear();
        for (int i = 0; i < datas.size(); i++) {
            isSelected.put(i, false);
        }
    }

    @Override
    public void convert(ViewHolder helper, String item, int position) {
        ImageView imageView = helper.getView(R.id.iv_image_manage);
        CheckBox checkBox = helper.getView(R.id.chb_select_image);
        // The tag must be set before setChecked below. The shared listener from an earlier bind
        // may fire there, and it reads the position from this tag.
        checkBox.setTag(position);
        LogUtil.d("item==" + item);
        Glide.with(mContext).load(item).into(imageView);
        checkBoxs.add(checkBox);
        // Visibility is set on every bind, so a recycled row follows the current mode.
        if (ImageFragment.isLongPressed) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        checkBox.setChecked(isSelected.get(position));
        checkBox.setOnCheckedChangeListener(checkBoxChange);
        imageView.setOnLongClickListener(imageLongClick);
        imageView.setOnClickListener(new ImageClick(position));
    }

    private CheckBox.OnCheckedChangeListener checkBoxChange = new CheckBox.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = (Integer) buttonView.getTag();
            LogUtil.d("pos==" + position);
            isSelected.put(position, isChecked);
            setCheckedNum();
        }
    };

    private View.OnLongClickListener imageLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returns false, so the long press is not marked as consumed.
            ImageFragment.isLongPressed = true;
            dataManagementShowAllView();
            mBottomTable.setVisibility(View.VISIBLE);
            return false;
        }
    };

    private class ImageClick implements View.OnClickListener {
        private int pos;

        public ImageClick(int position) {
            pos = position;
        }

        @Override
        public void onClick(View v) {

            if (!ImageFragment.isLongPressed) {
                Intent intent = new Intent();
                intent.setClass(mContext, ShowBigImageActivity.class);
                intent.putExtra("IMAGE_POI", pos);
                // The cast requires the list given to the constructor to be an ArrayList.
                intent.putStringArrayListExtra("IMAGE_DATA", (ArrayList<String>) mData);
                mContext.startActivity(intent);
            } else {
                if (isSelected.containsKey(pos)) {
                    LogUtil.dt("dong", "booleanValue: " + isSelected.get(pos));
                    // Inverts the entry, so a stored false becomes true and a true becomes false.
                    // notifyDataSetChanged then rebinds the rows so each CheckBox shows its new
                    // state.
                    isSelected.put(pos, Boolean.FALSE.equals(isSelected.get(pos)));
                    setCheckedNum();
                    ImageManageAdapter.this.notifyDataSetChanged();

                }
            }
        }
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

    public void allSelectCheckItem() {
        // Walks keys 0 to size minus one, the same range the constructor filled, so it adds no new
        // positions.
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

    private void setCheckedNum() {
        if (mListener == null) {
            return;
        }
        // Counts the true entries. With no listener registered, nothing is counted or sent.
        int count = 0;
        int size = isSelected.size();
        for (int i = 0; i < size; i++) {
            if (isSelected.get(i)) {
                count++;
            }
        }
        mListener.onCheckedNumChange(count);
    }

    public void setOnCheckedNumChangeListener(OnCheckedNumChangeListener listener) {
        mListener = listener;
    }

    public interface OnCheckedNumChangeListener {
        void onCheckedNumChange(int newNum);
    }

    /**
     * Returns the live map rather than a copy, so callers see and change the same selection state.
     */
    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }
}
