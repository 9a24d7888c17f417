/* Stand-in for WheelView (com.wx.wheelview, not served): item adapter that shows each item's toString() in a centred TextView. */
package com.wx.wheelview.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ArrayWheelAdapter<T> extends BaseAdapter {
    private final Context context;
    private List<T> list = new ArrayList<>();

    public ArrayWheelAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<T> list) {
        this.list = list != null ? list : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine();
        view.setText(String.valueOf(getItem(position)));
        return view;
    }
}
