/*
 * Binds VOD items into a list of text-only category entries. Each bind stamps the item with its
 * position, sizes the entry, sets the title and colours the selected entry's title. A click
 * records the position as selected and then sends the item to the CategorySelectListener.
 * Redrawing after a selection change is left to the caller.
 */
package com.calrenor.tenchistv.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.util.AppInfo;
import com.calrenor.tenchistv.main.CategorySelectListener;
import com.calrenor.tenchistv.model.VodItem;

import java.util.ArrayList;

public class VerticalCategoryAdapter extends RecyclerView.Adapter {
    private Context context;
    private CategorySelectListener listener;

    private int itemWidth = 0;
    private int itemHeight = 0;

    /**
     * Held by reference from setVideos, and positions index it directly.
     */
    private ArrayList<VodItem> videos = new ArrayList<>();
    private int selectedIndex = 0;

    AppState appState = AppState.getInstance();

    public VerticalCategoryAdapter(Context context, CategorySelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setItemSize(int nWidth, int nHeight) {
        itemWidth = nWidth;
        itemHeight = nHeight;
    }

    /**
     * Stored without notifying, so title colours change only on the next bind.
     */
    public void setSelectedIndex(int pos) {
        selectedIndex = pos;
    }

    public void setVideos(ArrayList<VodItem> videos) {
        this.videos = videos;
    }

    public class VerticalCategoryHolder extends RecyclerView.ViewHolder {
        public RelativeLayout contentLayout;
        public LinearLayout frameLayout;
        public ImageView imageView;
        public TextView titleView;

        public VerticalCategoryHolder(View itemView) {
            super(itemView);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.contentLayout);
            frameLayout = (LinearLayout)itemView.findViewById(R.id.frameLayout);
            titleView = (TextView) itemView.findViewById(R.id.itemTextView);
            imageView = (ImageView) itemView.findViewById(R.id.itemImageView);
        }

        public void bind(final int position, final CategorySelectListener listener) {
            final VodItem item = videos.get(position);
            // Stamps the model with its adapter position, so the item handed to the listener knows
            // its index.
            item.setPosition(position);

            AppInfo.setViewSize(contentLayout, itemWidth, itemHeight);
            titleView.setText(item.getTitle().toString());

            // Selection shows by title colour alone here; no border is set.
            if (selectedIndex == position) {
                titleView.setTextColor(context.getResources().getColor(R.color.color10));
            } else {
                titleView.setTextColor(context.getResources().getColor(R.color.colorWhite));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recorded before the listener is called, but the colours move only when
                    // entries are rebound.
                    setSelectedIndex(position);
                    listener.onCategorySelected(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((VerticalCategoryHolder) holder, position);
    }

    public void bindHolder(VerticalCategoryHolder holder, int position) {
        holder.bind(position, listener);
    }

    /**
     * Always the same layout. Unlike the other adapters here, menuId is not consulted.
     */
    public VerticalCategoryHolder createHolder(ViewGroup parent, int viewType) {
        View postView = null;


        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        postView = layoutInflater.inflate(R.layout.item_vertical_category, parent, false);

        return new VerticalCategoryHolder(postView);
    }

}
