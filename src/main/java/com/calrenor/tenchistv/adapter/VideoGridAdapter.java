/*
 * Shows VOD items as a grid of poster cards. createHolder inflates the live or VOD card layout
 * based on the shared AppState.menuId. Each bind stamps the item with its position, sizes the
 * card, sets the title, loads the poster with Glide, and draws the selected border when selection
 * is enabled. A click records the position as selected and forwards the item to the
 * CategorySelectListener, leaving redrawing to the caller.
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
 * Grid of video cards. The card layout depends on AppState.menuId at the time each holder is
 * created.
 */
public class VideoGridAdapter extends RecyclerView.Adapter {
    private Context context;
    private CategorySelectListener listener;
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * Position of the bordered card. The default 0 highlights the first card until it is changed,
     * provided selection is enabled.
     */
    private int selectedIndex = 0;

    private ArrayList<VodItem> videos = new ArrayList<>();

    /**
     * When false no card gets the selected border, though clicks still update selectedIndex.
     */
    private boolean selectionEnabled = true;
    /**
     * The AppState instance is taken once, when the adapter is built. menuId is read from it on
     * every createHolder call.
     */
    AppState appState = AppState.getInstance();

    public VideoGridAdapter(Context context, CategorySelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Applies to each card on its next bind; both values are 0 until set.
     */
    public void setItemSize(int nWidth, int nHeight) {
        itemWidth = nWidth;
        itemHeight = nHeight;
    }
    public void setSelectedIndex(int pos) {
        selectedIndex = pos;
    }

    /**
     * Held by reference without notifying; getItemCount and bind read it directly.
     */
    public void setVideos(ArrayList<VodItem> videos) {
        this.videos = videos;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public class VideoGridHolder extends RecyclerView.ViewHolder {
        public RelativeLayout contentLayout;
        public LinearLayout frameLayout;
        public ImageView imageView;
        public TextView titleView;

        public VideoGridHolder(View itemView) {
            super(itemView);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.contentLayout);
            frameLayout = (LinearLayout) itemView.findViewById(R.id.frameLayout);
            imageView = (ImageView) itemView.findViewById(R.id.itemImageView);
            titleView = (TextView) itemView.findViewById(R.id.itemTitleTextView);
        }

        public void bind(final int position, final CategorySelectListener listener) {
            final VodItem item = videos.get(position);
            // Writes the adapter position into the model, so the item the listener receives
            // carries its index.
            item.setPosition(position);
            AppInfo.setViewSize(contentLayout, itemWidth, itemHeight);
            titleView.setText(item.getTitle().toString());
            // An empty URL gets the placeholder as both placeholder and error drawable, so the
            // card shows it however the request ends. Other URLs log their load failures.
            if (item.getPosterUrl().equals("")) {
                Glide.with(context).load(item.getPosterUrl()).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(imageView);
            } else {
                Glide.with(context).load(item.getPosterUrl()).placeholder(R.drawable.placeholder).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false lets Glide set the loaded image, or handle the failure,
                        // on the target as usual.
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        Log.e("TAG", "Error loading image", e);
                        return false;
                    }
                }).into(imageView);
            }

            // With selectedIndex 2 and selection enabled, card 2 gets the selected border and
            // every other card the plain one. With selection disabled, all cards are plain.
            if (position == selectedIndex && selectionEnabled) {
                frameLayout.setBackgroundResource(R.drawable.border_grid_selected);
            } else {
                frameLayout.setBackgroundResource(R.drawable.border_grid);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before the listener is told, but the border moves only when cards are
                    // rebound.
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
        bindHolder((VideoGridHolder) holder, position);
    }

    public void bindHolder(VideoGridHolder holder, int position) {
        holder.bind(position, listener);
    }

    /**
     * viewType is ignored; the layout depends only on menuId when the holder is created. Existing
     * holders keep their layout if menuId later changes.
     */
    public VideoGridHolder createHolder(ViewGroup parent, int viewType) {
        View postView = null;

        // 5 and 22 select the live layout, and the other listed values select the VOD layout. For
        // any other menuId, postView stays null.
        switch (appState.menuId) {
            case 5:
            case 22:
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                postView = layoutInflater.inflate(R.layout.item_grid_live, parent, false);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 12:
                LayoutInflater layoutInflater2 = LayoutInflater.from(parent.getContext());
                postView = layoutInflater2.inflate(R.layout.item_grid_vod, parent, false);
                break;
            default:
                break;
        }


        return new VideoGridHolder(postView);
    }

}
