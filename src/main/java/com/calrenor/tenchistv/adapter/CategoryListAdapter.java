/*
 * Shows one row per category, each with a title and a horizontal RecyclerView of that category's
 * video cards. getView builds the row but waits until the row's list has been laid out before
 * creating the inner VideoRowAdapter, so card widths can come from the list's real size. Selection
 * is a (row, card) pair kept on the outer adapter. Each inner adapter reads that pair through the
 * enclosing instance when it binds, so only the card matching both indexes gets the selected
 * border. A click on a card goes straight to the CategorySelectListener and does not move the
 * selection.
 */
package com.calrenor.tenchistv.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.util.AppInfo;
import com.calrenor.tenchistv.main.CategorySelectListener;
import com.calrenor.tenchistv.model.Category;
import com.calrenor.tenchistv.model.VodItem;

import java.util.ArrayList;

public class CategoryListAdapter extends BaseAdapter {

    private Context context;
    private CategorySelectListener listener;
    private ArrayList<Category> categories = new ArrayList<>();
    /**
     * Row index of the highlighted card; each inner adapter compares it with its own rowIndex
     * during binding.
     */
    private int selectedCategory = 0;
    /**
     * Card index within the selected row.
     */
    private int selectedIndex = 0;
    /**
     * Size applied to each row's content layout in getView, not to the individual cards. Both stay
     * 0 until setItemSize is called.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;

    public CategoryListAdapter(Context context, CategorySelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Category getCategory(int nPos) {
        return categories.get(nPos);
    }

    /**
     * categoryIndex is the row and itemIndex the card within it. Nothing is redrawn here, so the
     * highlight moves only when rows are bound again.
     */
    public void setSelection(int categoryIndex, int itemIndex) {
        selectedCategory = categoryIndex;
        selectedIndex = itemIndex;
    }

    /**
     * Keeps the caller's list itself and notifies no observers, so the caller must refresh the
     * list view for new rows to appear.
     */
    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public void setItemSize(int nWidth, int nHeight) {
        itemWidth = nWidth;
        itemHeight = nHeight;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return getCategory(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay stable across a change to the category
        // list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // convertView is always replaced by a fresh inflation, so each call builds a new row with
        // its own RecyclerView and inner adapter instead of reusing a recycled one.
        convertView = inflater.inflate(R.layout.item_favorite_vertical, parent, false);
        final Category category = getCategory(position);

        LinearLayout containLayout = (LinearLayout) convertView.findViewById(R.id.contentLayout);

        AppInfo.setViewSize(containLayout, itemWidth, itemHeight);
        //Category Title View
        TextView titleTextView = (TextView) convertView.findViewById(R.id.categoryTextView);
        titleTextView.setText(category.getName());
        //List View
        final RecyclerView itemListView = (RecyclerView) convertView.findViewById(R.id.itemListView);
        // The list's width and height read 0 until it has been measured, so the inner adapter is
        // built in a global layout callback rather than here.
        itemListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int nWidth = itemListView.getWidth();
                int nHeight = itemListView.getHeight();

                // The listener removes itself on its first callback, so each inflated row builds
                // its inner adapter once. Before Jelly Bean only the older
                // removeGlobalOnLayoutListener method exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    itemListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    itemListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                VideoRowAdapter adapter = new VideoRowAdapter(context, listener);
                // Six cards fit across the measured width: a 1200 px wide list gives 200 px cards,
                // and any remainder from the integer division is left empty.
                adapter.setItemSize(nWidth/6, nHeight);
                // The captured row position lets the inner adapter's bind test whether this row is
                // the selected one.
                adapter.setRowIndex(position);
                adapter.setVideos(category.getItems());
                LinearLayoutManager layoutManager=new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false);
                itemListView.setLayoutManager(layoutManager);
                // selectedIndex is read when the callback runs, and every row, selected or not, is
                // scrolled to that same card index.
                layoutManager.scrollToPosition(selectedIndex);
                itemListView.setAdapter(adapter);

            }
        });
        return convertView;
    }

    /**
     * A non-static inner class, so it can read the outer adapter's selectedCategory and
     * selectedIndex at bind time. Its own context, listener and size fields shadow the outer ones.
     */
    class VideoRowAdapter extends RecyclerView.Adapter {
        private Context context;
        private CategorySelectListener listener;
        private int itemWidth = 0;
        private int itemHeight = 0;
        // position of this row in the outer category list
        private int rowIndex = 0;

        private ArrayList<VodItem> videos = new ArrayList<>();

        public void setItemSize(int nWidth, int nHeight) {
            itemWidth = nWidth;
            itemHeight = nHeight;
        }
        public void setRowIndex(int pos) {
            rowIndex = pos;
        }

        public void setVideos(ArrayList<VodItem> videos) {
            this.videos = videos;
        }

        public VideoRowAdapter(Context context, CategorySelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public class VideoRowHolder extends RecyclerView.ViewHolder {
            public RelativeLayout contentLayout;
            public LinearLayout frameLayout;
            public ImageView imageView;
            public TextView titleView;

            public VideoRowHolder(View itemView) {
                super(itemView);
                contentLayout = (RelativeLayout) itemView.findViewById(R.id.contentLayout);
                frameLayout = (LinearLayout) itemView.findViewById(R.id.frameLayout);
                imageView = (ImageView) itemView.findViewById(R.id.itemImageView);
                titleView = (TextView) itemView.findViewById(R.id.itemTitleTextView);
            }

            /**
             * itemWidth and itemHeight here resolve to this inner adapter's per-card size, which
             * comes from the measured list width, not to the outer row size.
             */
            public void bind(final int position, final CategorySelectListener listener) {
                final VodItem item = videos.get(position);
                AppInfo.setViewSize(contentLayout, itemWidth, itemHeight);
                titleView.setText(item.getTitle().toString());
                // An empty poster URL gets the placeholder as both placeholder and error drawable,
                // so the card shows it however the request ends. Any other URL logs its load
                // failures.
                if (item.getPosterUrl().equals("")) {
                    Glide.with(context).load(item.getPosterUrl()).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(imageView);
                } else {
                    Glide.with(context).load(item.getPosterUrl()).placeholder(R.drawable.placeholder).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false lets Glide go on and set the resource, or the error
                            // drawable, on the target itself.
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            Log.e("TAG", "Error loading image", e);
                            return false;
                        }
                    }).into(imageView);
                }

                // Both indexes must match. With selection (1, 3), only card 3 of row 1 gets the
                // selected border; card 3 of row 0 does not.
                if ((position == CategoryListAdapter.this.selectedIndex) && (rowIndex == selectedCategory)) {
                    frameLayout.setBackgroundResource(R.drawable.border_grid_selected);
                } else {
                    frameLayout.setBackgroundResource(R.drawable.border_grid);
                }
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click only reports the item. Changing the selection indexes is left
                        // to the caller, through setSelection.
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
            bindHolder((VideoRowAdapter.VideoRowHolder) holder, position);
        }

        public void bindHolder(VideoRowAdapter.VideoRowHolder holder, int position) {
            holder.bind(position, listener);
        }

        public VideoRowAdapter.VideoRowHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Cards use a different layout from the outer row, and the holder looks up its four
            // views by id in it.
            View postView = layoutInflater.inflate(R.layout.item_favorite_horizontal, parent, false);
            return new VideoRowAdapter.VideoRowHolder(postView);
        }
    }
}
