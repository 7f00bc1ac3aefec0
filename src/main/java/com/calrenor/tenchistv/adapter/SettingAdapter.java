/*
 * Lists setting labels as buttons, inflating a fresh row for each position. The row at
 * selectedIndex gets bold text in the highlight colour, and the other rows get normal white text.
 * Every row gets the same button background image.
 */
package com.calrenor.tenchistv.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.util.AppInfo;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> items = new ArrayList<>();
    private int selectedIndex = 0;
    private int itemWidth = 0;
    private int itemHeight = 0;

    public String getItemText(int nPos) {
        return items.get(nPos);
    }

    /**
     * The list passed here is kept itself and is the only way this adapter receives items.
     */
    public SettingAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Only the width lasts: getView overwrites itemHeight with a fixed dimension on every call.
     */
    public void setItemSize(int nWidth, int nHeight) {
        itemWidth = nWidth;
        itemHeight = nHeight;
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

        convertView = inflater.inflate(R.layout.item_setting_button, parent, false);
        String text = getItemText(position);

        RelativeLayout containLayout = (RelativeLayout) convertView.findViewById(R.id.contentLayout);

        // getDimension returns pixels as a float and the cast drops the fraction, so 60.75 becomes
        // 60.
        itemHeight = (int)context.getResources().getDimension(R.dimen.size_60);
        AppInfo.setViewSize(containLayout, itemWidth, itemHeight);
        TextView textView = (TextView) convertView.findViewById(R.id.lblTextView);
        textView.setText(text);

        ImageView view = (ImageView) convertView.findViewById(R.id.backImageView);
        // Selection shows only through text colour and weight. Both branches set a typeface, so
        // each row's look is decided here.
        if (position == selectedIndex) {
            textView.setTextColor(context.getResources().getColor(R.color.color13));
            textView.setTypeface( null, Typeface.BOLD);
        } else {
            textView.setTextColor(context.getResources().getColor(R.color.colorWhite));
            textView.setTypeface( null, Typeface.NORMAL);
        }
        // The background is the same for every row, selected or not.
        view.setBackgroundResource(R.drawable.auth_btn_bg);

        return convertView;
    }
}
