/*
 * Supplies list rows for a set of named options, each row showing an option's name beside one of
 * its values. The caller sets the row size, the highlighted row and the value index through the
 * setters, and none of them notify observers, so the caller must refresh the list itself. getView
 * reads all three fields on every call, so a change appears on the next redraw.
 */
package com.calrenor.tenchistv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.model.NamedList;
import com.calrenor.tenchistv.util.AppInfo;

import java.util.ArrayList;

public class OptionAdapter extends BaseAdapter {

    /**
     * Replaced by the list given to the constructor, which is held by reference, so later changes
     * to that list show up in getCount and getView.
     */
    private ArrayList<NamedList> options = new ArrayList<NamedList>();

    /**
     * Row painted with the highlight colour; the default of 0 highlights the first row.
     */
    private int selectedPosition = 0;

    /**
     * One index applied to every option's value list, so each option's values must be longer than
     * this index for its row to render.
     */
    private int valueIndex = 0;

    private Context context;

    /**
     * Both sizes start at 0 and are handed to AppInfo.setViewSize for each row, so setItemSize
     * should be called before the list is drawn.
     */
    private int itemWidth = 0;

    private int itemHeight = 0;

    public OptionAdapter(Context context, ArrayList<NamedList> options) {

        this.context = context;

        this.options = options;
    }

    public NamedList getOption(int i) {
        return this.options.get(i);
    }

    public void setItemSize(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void setValueIndex(int index) {
        this.valueIndex = index;
    }

    @Override
    public int getCount() {
        return this.options.size();
    }

    @Override
    public Object getItem(int i) {
        return getOption(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids stay stable only while the list order does.
        return (long) i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // A new row is inflated on every call instead of reusing convertView, so each row starts
        // from the layout's default background.
        View mView = LayoutInflater.from(context).inflate(R.layout.item_vod_option, viewGroup, false);
        NamedList option = getOption(position);

        LinearLayout contentLayout = (LinearLayout) mView.findViewById(R.id.contentLayout);
        TextView optionLabel = (TextView) mView.findViewById(R.id.optionLabel);
        TextView optionValue = (TextView) mView.findViewById(R.id.optionValue);

        AppInfo.setViewSize(contentLayout, this.itemWidth, this.itemHeight);

        optionLabel.setText(option.getName());
        // Example: with valueIndex 1 and an option whose values are ["Auto", "HD"], the row shows
        // the option's name next to "HD".
        optionValue.setText(option.getValues().get(this.valueIndex));

        if (position == selectedPosition) {
            contentLayout.setBackgroundResource(R.color.color9);
        } else {
            // Resource id 0 removes the background, so only the selected position keeps the color9
            // highlight.
            contentLayout.setBackgroundResource(0);
        }

        return mView;
    }
}
