/*
 * Generic list adapter. getView inflates the row layout only when no recycled row is passed in,
 * and keeps a ViewHolder in the row's tag. It then hands that holder and the item to the
 * subclass's convert. The holder caches each looked-up child by id, so a recycled row searches for
 * each child only once.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over one row layout: subclasses fill a row in convert through the ViewHolder,
 * which finds each view once per row.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    protected Context ctx;
    /**
     * Holds the caller's list by reference, and getData returns that same list. After changing it,
     * the caller must call notifyDataSetChanged.
     */
    protected List<T> datas;
    private final int layoutId;

    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        this.ctx = context;
        this.layoutId = layoutId;
        this.datas = datas;
    }

    public abstract void convert(ViewHolder holder, T item, int position);

    public Context getContext() {
        return ctx;
    }

    public List<T> getData() {
        return datas;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows. getItem has no such guard, but the list only asks for
        // positions below this count.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(layoutId, parent, false);
            holder = new ViewHolder(convertView);
            // The tag is how a recycled row gets its holder back in the else branch, so rows must
            // come from this adapter.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        convert(holder, getItem(position), position);
        return convertView;
    }

    public static class ViewHolder {
        private final View convertView;
        private final SparseArray<View> views = new SparseArray<>();

        public ViewHolder(View convertView) {
            this.convertView = convertView;
        }

        public View getConvertView() {
            return convertView;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int id) {
            View view = views.get(id);
            // A failed lookup stores null, which reads as not yet cached, so the search runs again
            // on the next call.
            if (view == null) {
                view = convertView.findViewById(id);
                views.put(id, view);
            }
            return (V) view;
        }
    }
}
