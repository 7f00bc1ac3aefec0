/*
 * Fills a list with plain text entries, inflating a fresh search-history row for each position
 * with white text. The row at selectedIndex gets a highlight colour unless highlighting is turned
 * off. Size, items and selection are only stored, so the caller must refresh the list for a change
 * to show.
 */
package com.calrenor.tenchistv.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.util.AppInfo;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> items = new ArrayList<>();
    private int selectedIndex = 0;
    private int itemWidth = 0;
    private int itemHeight = 0;

    /**
     * When false, no row is highlighted, whatever selectedIndex holds.
     */
    private boolean highlightEnabled = true;

    public HistoryAdapter(Context context) {
        this.context = context;
    }

    public String getItemText(int nPos) {
        return items.get(nPos);
    }

    public void setItemSize(int nWidth, int nHeight) {
        itemWidth = nWidth;
        itemHeight = nHeight;
    }

    /**
     * Keeps the caller's list itself and notifies no observers.
     */
    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // A new row is inflated on every call; convertView is never reused.
        convertView = inflater.inflate(R.layout.item_search_history, parent, false);
        String text = getItemText(position);

        RelativeLayout containLayout = (RelativeLayout) convertView.findViewById(R.id.contentLayout);
        AppInfo.setViewSize(containLayout, itemWidth, itemHeight);
        TextView textView = (TextView) convertView.findViewById(R.id.lblTextView);
        textView.setText(text);
        textView.setTextColor(context.getResources().getColor(R.color.colorWhite));

        // The highlight needs both conditions. Every other row's background is set to transparent.
        if ((position == selectedIndex) && highlightEnabled) {
            containLayout.setBackgroundColor(context.getResources().getColor(R.color.color13));
        } else {
            containLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }
}
