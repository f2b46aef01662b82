/*
 * Backs a list of strings where each row shows its text beside a check box. The checked state
 * lives in selectCheckBoxs, keyed by row position, not in the views. The constructor seeds that
 * map, convert draws each row from it and writes user taps back into it, and the select methods
 * rewrite it in bulk before asking the list to redraw. Callers read the result through
 * getSelectCheckBoxs, which returns the live map itself.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.SoldeLor.nl100.R;

import java.util.HashMap;
import java.util.List;

/**
 * 多选适配器
 */
public class MultiSelectAdapter extends CommonAdapter<String> {

    /**
     * One map per instance, so two screens alive at once keep their own choices. Keys are row
     * positions and values are the checked state.
     */
    public HashMap<Integer, Boolean> selectCheckBoxs = new HashMap<>();

    public MultiSelectAdapter(Context context, List<String> data, int debugFlag) {
        super(context, R.layout.item_diagnosis_multiselect, data);
        this.debugFlag = debugFlag;
        // Seeds positions 0..size-1 with false.
        for (int i = 0; i < data.size(); i++) {
            selectCheckBoxs.put(i, false);
        }
    }

    @Override
    public void convert(CommonAdapter.ViewHolder holder, String item, int position) {
        TextView textView = holder.getView(R.id.tv_diagnosis_multi_name);
        CheckBox checkBox = holder.getView(R.id.cb_diagnosis_select_item);
        textView.setText(item);
        // The tag is set before setChecked so that a listener still attached from this view's
        // previous row records the restored value under the new position, not the old one.
        checkBox.setTag(position);
        // Unboxes the stored flag, so the map must hold an entry for every position that can be
        // drawn; rows added to the list after construction have none.
        checkBox.setChecked(selectCheckBoxs.get(position));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The position comes from the tag, not the captured argument, so it follows
                    // whichever row the recycled check box currently shows.
                    selectCheckBoxs.put((Integer) buttonView.getTag(), true);
                } else {
                    selectCheckBoxs.put((Integer) buttonView.getTag(), false);
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * 选择或不选择
     *
     * @param position 要选择的position
     * @param isSelect true 选择 false 不选择
     */
    public void selectItem( int position, boolean isSelect){
        selectCheckBoxs.put(position, isSelect);
        notifyDataSetChanged();
    }

    /**
     * 只允许一个被选中，其他变为未选中
     * @param position
     */
    public void only_Select(int position){
        for (int i  = 0; i < this.getData().size(); i++){
            if (i == position){
                // Toggles the chosen row while clearing all others: with rows 0..2 and row 1
                // checked, only_Select(1) leaves all three unchecked, while only_Select(2) leaves
                // only row 2 checked.
                selectCheckBoxs.put(i, !selectCheckBoxs.get(position));
            } else {
                selectCheckBoxs.put(i, false);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 选择所有
     */
    public void selectAllItem(){
        for (int i = 0; i < this.getData().size(); i++) {
            selectCheckBoxs.put(i, true);
        }
        notifyDataSetChanged();
    }

    /**
     * 不选择所有
     */
    public void selectUnAllItem(){
        for (int i = 0; i < this.getData().size(); i++) {
            selectCheckBoxs.put(i, false);
        }
        notifyDataSetChanged();
    }

    public HashMap<Integer, Boolean> getSelectCheckBoxs() {
        return selectCheckBoxs;
    }

    private int debugFlag;
}
