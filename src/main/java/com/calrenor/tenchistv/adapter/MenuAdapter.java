/*
 * Binds a list of VOD items into a horizontal RecyclerView, taking the item layout and poster
 * request from the shared AppState.menuId. createHolder picks the layout when a holder is made,
 * while bind picks its branch each time a position is bound. A holder made under one menuId and
 * bound after the value changes therefore keeps its first layout. Each bind stamps the item with
 * its position, sizes the card, loads its poster with Glide and paints the selected border. A
 * click marks the position as selected and passes the item to the CategorySelectListener.
 */
package com.calrenor.tenchistv.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.util.AppInfo;
import com.calrenor.tenchistv.main.CategorySelectListener;
import com.calrenor.tenchistv.model.VodItem;

import java.util.ArrayList;

/**
 * Horizontal menu whose item layout and poster request depend on AppState.menuId. 0 uses the
 * menu layout, and the other listed values use the category layout.
 */
public class MenuAdapter extends RecyclerView.Adapter{
    private Context context;
    private CategorySelectListener listener;

    /**
     * Kept as given by setVideos; getItemCount and bind read it directly, so a null list would
     * fail there.
     */
    private ArrayList<VodItem> videos = new ArrayList<>();
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * Only read during bind, so a change shows once the affected holders are bound again.
     */
    private int selectedIndex = 0;
    /**
     * The AppState instance is taken once, when the adapter is built. menuId is read on every
     * bind and createHolder call.
     */
    AppState appState = AppState.getInstance();

    public MenuAdapter(Context context, CategorySelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setItemSize(int nWidth, int nHeight) {
        itemWidth = nWidth;
        itemHeight = nHeight;
    }

    /**
     * No notify call here; borders change only when holders are next bound.
     */
    public void setSelectedIndex(int pos) {
        selectedIndex = pos;
    }

    public void setVideos(ArrayList<VodItem> videos) {
        this.videos = videos;
    }

    public class MenuHolder extends RecyclerView.ViewHolder {
        public RelativeLayout contentLayout;
        public LinearLayout frameLayout;
        public ImageView imageView;
        public TextView itemTextView;

        public MenuHolder(View itemView) {
            super(itemView);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.contentLayout);
            frameLayout = (LinearLayout) itemView.findViewById(R.id.frameLayout);
            imageView = (ImageView) itemView.findViewById(R.id.itemImageView);
            itemTextView = (TextView) itemView.findViewById(R.id.itemTextView);
        }

        public void bind(final int position, final CategorySelectListener listener) {
            final VodItem item = videos.get(position);
            // Writes the adapter position into the model object, so the listener receives an item
            // that carries its own index.
            item.setPosition(position);
            AppInfo.setViewSize(contentLayout, itemWidth, itemHeight);
            // The two branches differ only in the poster request for non-empty URLs. Title, border
            // and click handling are the same in both.
            if (appState.menuId == 0){
                itemTextView.setText(item.getTitle().toString());
                // An empty URL gets the placeholder as both placeholder and error drawable, so the
                // card shows it however the request ends.
                if (item.getPosterUrl().equals("")) {
                    Glide.with(context).load(item.getPosterUrl()).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(imageView);
                } else {
                    Glide.with(context).load(item.getPosterUrl()).placeholder(R.drawable.placeholder).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false lets Glide set the loaded image, or handle the
                            // failure, on the target as usual.
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            Log.e("TAG", "Error loading image", e);
                            return false;
                        }
                    }).into(imageView);
                }

                // The border reflects selectedIndex as it was at this bind.
                if (selectedIndex == position) {
                    frameLayout.setBackgroundResource(R.drawable.border_grid_selected);
                } else {
                    frameLayout.setBackgroundResource(R.drawable.border_grid);
                }
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection changes before the listener runs. Without a notify call,
                        // the old and new cards keep their borders until they are rebound.
                        setSelectedIndex(position);
                        listener.onCategorySelected(item);
                    }
                });

            } else {
                itemTextView.setText(item.getTitle().toString());
                if (item.getPosterUrl().equals("")) {
                    Glide.with(context).load(item.getPosterUrl()).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(imageView);
                } else {
                    // Unlike the menuId 0 branch, this request passes no placeholder before the
                    // listener.
                    Glide.with(context).load(item.getPosterUrl()).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            Log.e("TAG", "Error loading image", e);
                            return false;
                        }
                    }).into(imageView);
                }

                if (selectedIndex == position) {
                    frameLayout.setBackgroundResource(R.drawable.border_grid_selected);
                } else {
                    frameLayout.setBackgroundResource(R.drawable.border_grid);
                }
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectedIndex(position);
                        listener.onCategorySelected(item);
                    }
                });
            }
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
        bindHolder((MenuHolder) holder, position);
    }

    public void bindHolder(MenuHolder holder, int position) {
        holder.bind(position, listener);
    }

    /**
     * viewType is ignored. The layout is read from menuId each time RecyclerView asks for a new
     * holder, not for each position.
     */
    public MenuHolder createHolder(ViewGroup parent, int viewType) {
        View postView = null;

        switch (appState.menuId) {
            case 0:
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                postView = layoutInflater.inflate(R.layout.item_horizontal_menu, parent, false);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                LayoutInflater layoutInflater2 = LayoutInflater.from(parent.getContext());
                postView = layoutInflater2.inflate(R.layout.item_horizontal_category, parent, false);
                break;
            // For any other menuId nothing is inflated, and postView is still null when it is
            // passed to the holder.
            default:
                break;
        }


        return new MenuHolder(postView);
    }
}
