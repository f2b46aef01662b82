/*
 * Feeds a ListView from a list of ImBean rows and draws two kinds of row. getItemViewType marks a
 * row with status -1 as a title and any other row as an item. getView inflates the layout for that
 * type once, keeps its child views in a holder stored as the view's tag, and reuses that holder
 * when ListView passes back a recycled view. Title rows show only the name; item rows show the
 * name plus an icon chosen from the status.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.bean.ImBean;

import java.util.List;

public class ImAdapter extends BaseAdapter {
    /**
     * ListView expects type values from 0 up to getViewTypeCount() minus one, so 0 and 1 fit the
     * count of 2.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_TITLE = 1;

    private Context mContext;
    /**
     * Held by reference, so the caller edits this same list and must then call
     * notifyDataSetChanged for the rows to match it.
     */
    private List<ImBean> mData;

    public ImAdapter(Context context, List<ImBean> data) {
        this.mContext = context;
        this.mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public int getViewTypeCount() {
        // Must stay 2, so that ListView recycles a view only into rows of the same type. That
        // keeps the getTag() casts below matching TYPE_ITEM and TYPE_TITLE.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // For example, a bean with status -1 becomes TYPE_TITLE, while a status of 0, 1, 2 or any
        // other number becomes TYPE_ITEM.
        int status = mData.get(position).getStatus();
        if (status == -1) {
            type = TYPE_TITLE;
        } else {
            type = TYPE_ITEM;
        }
        return type;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holders cache the child views found once at inflate time, so a recycled row needs no further
     * findViewById calls.
     */
    static class ItemViewHolder {
        public ImageView ivState;
        public TextView tvName;
    }

    static class TitleViewHolder {
        public TextView tvTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder itemHolder = null;
        TitleViewHolder titleHolder = null;

        // The type is read once and drives the inflating, the tag cast and the binding, so all
        // three agree for this position.
        int type = getItemViewType(position);
        if (convertView == null) {
            if (type == TYPE_ITEM) {
                itemHolder = new ItemViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_smogcheck, parent, false);
                itemHolder.ivState = convertView.findViewById(R.id.iv_state);
                itemHolder.tvName = convertView.findViewById(R.id.tv_name);
                convertView.setTag(itemHolder);
            } else {
                titleHolder = new TitleViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_smogcheck_title, parent, false);
                titleHolder.tvTitle = convertView.findViewById(R.id.tv_title);
                convertView.setTag(titleHolder);
            }
        } else {
            if (type == TYPE_ITEM) {
                itemHolder = (ItemViewHolder) convertView.getTag();
            } else {
                titleHolder = (TitleViewHolder) convertView.getTag();
            }
        }

        if (type == TYPE_ITEM) {
            ImBean imBean = mData.get(position);
            itemHolder.tvName.setText(imBean.getName());
            int status = imBean.getStatus();
            // Status 0, 1 and 2 each pick an icon. Any other value shows none, so a recycled view
            // keeps no icon of its earlier row.
            switch (status) {
                case 0:
                    itemHolder.ivState.setImageResource(R.mipmap.res_im_ico_na);
                    break;
                case 1:
                    itemHolder.ivState.setImageResource(R.mipmap.res_im_ico_pas);
                    break;
                case 2:
                    itemHolder.ivState.setImageResource(R.mipmap.res_im_ico_fal);
                    break;
                default:
                    itemHolder.ivState.setImageDrawable(null);
                    break;
            }
        } else {
            // Title rows ignore the status and show the bean's name as the heading.
            titleHolder.tvTitle.setText(mData.get(position).getName());
        }
        return convertView;
    }
}
