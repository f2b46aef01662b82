/*
 * Shows saved image paths in a grid through ImageManageAdapter and deletes the ones the user
 * picks. Every onResume calls initData, which clears the selection state, re-reads the paths and
 * builds a new adapter. The delete action calls initData again after removing files, so the grid
 * is rebuilt from what is left. The static isLongPressed flag is cleared on each reload, and
 * mRlSelect, the selection bar, is handed to the adapter and hidden at reload.
 */
package com.SoldeLor.nl100.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.ImageManageAdapter;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Images saved by the app, as a grid. A tap opens one; a long press switches to selecting, where
 * the chosen files can be deleted.
 */
public class ImageFragment extends Fragment implements View.OnClickListener {
    /** True while the grid is in selection mode. */
    public static boolean isLongPressed;
    private GridView mGv;
    private ViewGroup mRlSelect;
    private TextView mTvNum;
    private TextView mTvEmpty;
    private ImageManageAdapter mAdapter;
    private ArrayList<String> mData = new ArrayList<>();
    private boolean mAllSelected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_data_manage, container, false);
        mGv = view.findViewById(R.id.gv_data_manage);
        mRlSelect = view.findViewById(R.id.rl_select);
        mTvNum = view.findViewById(R.id.tv_num);
        mTvEmpty = view.findViewById(R.id.tv_data_empty);
        view.findViewById(R.id.iv_all_select).setOnClickListener(this);
        view.findViewById(R.id.iv_delete).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    private void initData() {
        // A reload leaves selection mode: the flag, the select-all toggle and the bar all start
        // from off.
        isLongPressed = false;
        mAllSelected = false;
        mRlSelect.setVisibility(View.GONE);
        mData = FileUtils.getNativeImagePath();
        mAdapter = new ImageManageAdapter(getActivity(), R.layout.item_image_manage, mData, mRlSelect);
        // The adapter reports the checked count through this listener; the label is set to 0 up
        // front for the freshly loaded list.
        mAdapter.setOnCheckedNumChangeListener(num -> mTvNum.setText(getString(R.string.selected) + " " + num));
        mTvNum.setText(getString(R.string.selected) + " 0");
        mGv.setAdapter(mAdapter);
        mTvEmpty.setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_all_select) {
            // The select-all icon toggles: the first tap selects every item and the next clears
            // them; notifyDataSetChanged then redraws the check marks.
            mAllSelected = !mAllSelected;
            if (mAllSelected) {
                mAdapter.allSelectCheckItem();
            } else {
                mAdapter.allUnSelectCheckItem();
            }
            mAdapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.iv_delete) {
            final CustomDialog dialog = new CustomDialog(getActivity());
            dialog.show();
            dialog.setHintText(R.string.del_file_per);
            dialog.setLeftButton(R.string.dialog_yes, view -> {
                dialog.dismiss();
                // The adapter's static selection map is keyed by grid position. The size check
                // skips keys past the current list, so a leftover entry cannot index out of range.
                for (Map.Entry<Integer, Boolean> entry : ImageManageAdapter.getIsSelected().entrySet()) {
                    if (entry.getValue() && entry.getKey() < mData.size()) {
                        FileUtils.DeleteFile(new File(mData.get(entry.getKey())));
                    }
                }
                // Re-reading after the deletes drops the removed files from the grid and ends
                // selection mode.
                initData();
            });
            dialog.setRightButton(R.string.dialog_no, view -> dialog.dismiss());
        }
    }
}
