/*
 * Binds CommonBean items into tool-grid tiles, setting each tile's icon resource and title from
 * the bean.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.bean.CommonBean;

import java.util.List;

/**
 * Tool grid tile: icon above its title.
 */
public class FragmentAdapter extends CommonAdapter<CommonBean> {

    public FragmentAdapter(Context context, List<CommonBean> list) {
        super(context, R.layout.item_tool_grid, list);
    }

    @Override
    public void convert(ViewHolder holder, CommonBean item, int position) {
        ImageView icon = holder.getView(R.id.iv_tool_icon);
        TextView title = holder.getView(R.id.tv_tool_title);
        // Set on every bind, so a recycled tile never keeps an earlier item's icon.
        icon.setImageResource(item.iconRes);
        title.setText(item.title);
    }
}
