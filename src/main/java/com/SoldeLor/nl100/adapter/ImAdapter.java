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

/**
 * Two row kinds: items with a status icon and section titles. A status of -1 marks a title row.
 */
public class ImAdapter extends BaseAdapter {
    private static final int TYPE1 = 0;
    private static final int TYPE2 = 1;

    private Context mContext;
    private List<ImBean> mData;

    public ImAdapter(Context c, List<ImBean>d) {
        this.mContext = c;
        this.mData = d;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public int getViewTypeCount() {
        // Must stay 2, so that ListView recycles a view only into rows of the same type. That
        // keeps the getTag() casts below matching TYPE1 and TYPE2.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        int status = mData.get(position).getStatus();
        // Only -1 is a title. Every other value, including unknown ones, is an item row.
        if (status == -1) {
            type = TYPE2;
        } else {
            type = TYPE1;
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

    static class ViewHolder1 {
        public ImageView ivState;
        public TextView tvName;
    }

    static class ViewHolder2 {
        public TextView tvTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder1 holder1 = null;
        ViewHolder2 holder2 = null;

        int type = getItemViewType(position);
        if (convertView == null) {
            if (type == TYPE1) {
                holder1 = new ViewHolder1();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_smogcheck, parent, false);
                holder1.ivState = convertView.findViewById(R.id.iv_state);
                holder1.tvName = convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder1);
            } else {
                holder2 = new ViewHolder2();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_smogcheck_title, parent, false);
                holder2.tvTitle = convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder2);
            }
        } else {
            if (type == TYPE1) {
                holder1 = (ViewHolder1) convertView.getTag();
            } else {
                holder2 = (ViewHolder2) convertView.getTag();
            }
        }

        if (type == TYPE1) {
            ImBean imBean = mData.get(position);
            holder1.tvName.setText(imBean.getName());
            int status = imBean.getStatus();
            // Status 0, 1 and 2 each pick an icon. Any other value shows none, so a recycled view
            // keeps no icon of its earlier row.
            switch (status) {
                case 0:
                    holder1.ivState.setImageResource(R.mipmap.res_im_ico_na);
                    break;
                case 1:
                    holder1.ivState.setImageResource(R.mipmap.res_im_ico_pas);
                    break;
                case 2:
                    holder1.ivState.setImageResource(R.mipmap.res_im_ico_fal);
                    break;
                default:
                    holder1.ivState.setImageDrawable(null);
                    break;
            }
        } else {
            holder2.tvTitle.setText(mData.get(position).getName());
        }
        return convertView;
    }
}
