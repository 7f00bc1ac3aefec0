/*
 * Shows a paged grid of video items for the current menu mode and navigation depth, both held in
 * the shared AppState singleton. onCreateView restores the list, selection and page number saved
 * for state.level, then waits for the first layout to size the cells, builds the adapter and grid,
 * and loads the first page if the restored list is empty. MovieLoadTask fetches a page from one of
 * two HTTP endpoints, chosen by mode, parses the JSON array into VodItem objects appended to the
 * list, and ends in onLoadFinished. D-pad keys move selectedIndex and updateSelection clamps it or
 * asks for another page. The select and back keys save or reset AppState slots and replace the
 * fragment in mainFrameLayout. canLoadMore, endReached and pageNumber decide when a further page
 * may be requested.
 */
package com.calrenor.tenchistv.main;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.endless.scroll.recycler.listener.EndlessScrollListener;
import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.AppUrls;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.adapter.VideoGridAdapter;
import com.calrenor.tenchistv.database.VodRecentDao;
import com.calrenor.tenchistv.model.VodItem;
import com.calrenor.tenchistv.util.AppInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the root view's key listener in onCreateView, so remote and gamepad keys arrive in
 * onKey.
 */
public class MovieGridFragment extends Fragment implements View.OnKeyListener {

    private View rootView;
    private RecyclerView itemListView;
    private TextView categoryTextView;
    private TextView itemTitleTextView;
    private ProgressBar loadingProgress;

    /**
     * Shared across screens: menuId picks the mode, level is the current depth, and the per-depth
     * arrays and lists (selectedItems, itemLists, selectedIndices, pageNumbers) are indexed by
     * that depth.
     */
    AppState state = AppState.getInstance();
    private TextView versionTextView = null;

    //----- application fields
    private int selectedIndex = 0;
    /**
     * The column and row counts, and the cell size derived from them, stay 0 until the first
     * global layout callback sets them.
     */
    private int columnCount = 0;
    private int rowCount = 0;
    private int cellWidth = 0;
    private int cellHeight = 0;
    /**
     * The adapter and layout manager are only created inside the first layout callback, so code
     * that touches them must run after that.
     */
    private VideoGridAdapter itemAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * restoreState replaces this with the list saved for the current depth, and saveState stores
     * it back; pages are appended to it.
     */
    private ArrayList<VodItem> items = new ArrayList<>();
    /**
     * pageLimit is items per request; pageNumber counts from 0 and is raised before each further
     * request and lowered again on a failed one.
     */
    private int pageLimit = 0;
    private int pageNumber = 0;
    /**
     * canLoadMore is false while a load is pending; endReached is set once an empty page or the
     * local recent list has been loaded, and stops further paging.
     */
    private boolean canLoadMore = true;
    private boolean endReached = false;
    /**
     * The item last highlighted or chosen; saveState stores it so later screens and bindViews can
     * read titles and ids from it.
     */
    private VodItem selectedItem = null;
    LinearLayout descriptionLayout = null;
    TextView descriptionTitleView = null;
    TextView descriptionPlotView = null;

    //----- Initialize view method
    private void bindViews()
    {
        // The heading joins titles saved at earlier depths, so it depends on restoreState and
        // saveState having filled state.selectedItems first. For example, mode 4 at depth 5 shows
        // depths 2, 3 and 4 as "A / B / C". Modes not listed leave the heading empty.
        itemListView = (RecyclerView) rootView.findViewById(R.id.itemListView);
        categoryTextView = (TextView) rootView.findViewById(R.id.categoryTextView);
        String titleText = "";
        switch (state.menuId) {
            case 1:
            case 2:
                titleText = state.selectedItems[1].getTitle(); break;
            case 3:
            case 5:
                titleText = state.selectedItems[1].getTitle() + " / " + state.selectedItems[2].getTitle(); break;
            case 4:
                titleText = state.selectedItems[2].getTitle() + " / " + state.selectedItems[3].getTitle() + " / " + state.selectedItems[4].getTitle(); break;
            case 7:
                titleText = state.selectedItems[0].getTitle(); break;
            case 8:
                titleText = state.selectedItems[1].getTitle(); break;
            case 9:
                titleText = state.selectedItems[1].getTitle() + " / " + state.selectedItems[2].getTitle(); break;
        }
        categoryTextView.setText(titleText);
        itemTitleTextView = (TextView) rootView.findViewById(R.id.itemTitleTextView);
    }

    // column count setter/////////////////////////////////////////////////////////////////////////
    private void setColumnCount() {
        //----- set column count
        switch (state.menuId)
        {
            // All the listed grid modes use six columns; any other mode keeps 0.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 12:
                this.columnCount = 6; break;
        }
    }

    // row count setter ///////////////////////////////////////////////////////////////////////////
    private void setRowCount() {
        //----- set row count
        switch (state.menuId)
        {
            // Modes 1, 3, 4, 9 and 12 show two rows of cells, while modes 2, 5, 7 and 8 show
            // three, giving taller or shorter cells in computeCellSize.
            case 1:
            case 3:
            case 4:
            case 9:
            case 12:
                this.rowCount = 2; break;
            case 2:
            case 5:
            case 7:
            case 8:
                this.rowCount = 3; break;
        }
    }

    // page limit computor ////////////////////////////////////////////////////////////////////////
    private void computePageLimit(){
        // Each request asks for two screens of cells. For example, 6 columns by 2 rows gives 24
        // items per page, and 6 by 3 gives 36. Any menuId not listed in the setters leaves both
        // counts at 0, so the limit is 0.
        this.pageLimit = this.columnCount * this.rowCount * 2;
    }

    // create gridview listener ///////////////////////////////////////////////////////////////////
    private EndlessScrollListener createScrollListener() {
        // The listener is built with the page limit already computed, so it must be created after
        // computePageLimit. Its onLoadMore asks for the next page without moving the selection,
        // and does nothing while a load is pending or after the end was reached.
        return new EndlessScrollListener(this.pageLimit, gridLayoutManager) {
            @Override
            public void onLoadMore(int totalItemCount) {
                if (canLoadMore && !endReached) {
                    pageNumber++;
                    loadItems(false);
                }
            }
        };
    }

    // load finished event ////////////////////////////////////////////////////////////////////////
    private void onLoadFinished() {
        // Redraws the grid for items appended by handleResult or by the local recent-list path in
        // loadItems.
        itemAdapter.notifyDataSetChanged();
        // Selecting before canLoadMore is restored lets a page that added no items clamp the
        // selection instead of asking for the next page again.
        if (selectAfterLoad)
        {
            updateSelection();
        }
        // Re-enables paging only after the load is fully handled, so scrolling during a load
        // cannot start a second request.
        canLoadMore = true;
    }

    // selection handler //////////////////////////////////////////////////////////////////////////
    private void updateSelection() {

        // An index past the loaded items triggers the next page with selectAfterLoad set; when
        // that page finishes, onLoadFinished calls this method again with the same index. For
        // example, with 24 items and index 24, page 1 is requested; if it comes back empty,
        // endReached is set and the second call clamps the index to 23.
        if (selectedIndex >= this.items.size() && !endReached && canLoadMore){
            pageNumber++;
            loadItems(true);
            return;
        }else if (selectedIndex >= this.items.size()) {
            // With no items this gives -1, which the check below turns into 0.
            selectedIndex = this.items.size() - 1;
        }

        if (selectedIndex < 0) {
            selectedIndex = 0;
        }

        // Nothing is highlighted or described while the list is empty.
        if (this.items.size() > 0) {
            selectedItem = this.items.get(selectedIndex);
            // Scrolls to the index, then marks it in the adapter and redraws so the highlight
            // moves with the key press.
            gridLayoutManager.scrollToPosition(selectedIndex);
            itemAdapter.setSelectedIndex(this.selectedIndex);
            itemAdapter.notifyDataSetChanged();

            // The description panel follows the highlighted item.
            descriptionTitleView.setText(selectedItem.getTitle());
            descriptionPlotView.setText(selectedItem.getDescription());
        }
    }

    // navigation handler /////////////////////////////////////////////////////////////////////////
    private void navigateForward() {

        Fragment frag = null;

        // Each forward step follows the same order: save the current depth, clear the next one,
        // advance level, then replace the fragment. The new fragment reads state.level
        // in onCreateView, so level must be updated before the transaction.
        switch (state.menuId) {
            case 1:
                switch (state.level) {
                    case 2:
                        this.saveState(2);
                        this.resetState(3);
                        state.level = 3;
                        frag = new MovieGridFragment();
                        break;
                    case 3:
                        this.saveState(3);
                        this.resetState(4);
                        state.level = 4;
                        frag = new DetailFragment();
                        break;
                }
                break;
            // Single-grid modes go straight from this grid to the detail screen at the next depth.
            case 2:
                this.saveState(2);
                this.resetState(3);
                state.level = 3;
                frag = new DetailFragment();
                break;
            case 3:
                this.saveState(3);
                this.resetState(4);
                state.level = 4;
                frag = new DetailFragment();
                break;
            // Mode 4 nests more grid levels from a category (levels 3, 4 and 5) than from a search
            // (levels 3 and 4) before the detail screen.
            case 4:
                if (state.fromSearch) {
                    switch (state.level) {
                        case 3:
                            this.saveState(3);
                            this.resetState(4);
                            state.level = 4;
                            frag = new MovieGridFragment();
                            break;
                        case 4:
                            this.saveState(4);
                            this.resetState(5);
                            state.level = 5;
                            frag = new DetailFragment();
                            break;
                    }
                } else {
                    switch (state.level) {
                        case 3:
                            this.saveState(3);
                            this.resetState(4);
                            state.level = 4;
                            frag = new MovieGridFragment();
                            break;
                        case 4:
                            this.saveState(4);
                            this.resetState(5);
                            state.level = 5;
                            frag = new MovieGridFragment();
                            break;
                        case 5:
                            this.saveState(5);
                            this.resetState(6);
                            state.level = 6;
                            frag = new DetailFragment();
                            break;
                    }
                }
                break;
            case 5:
                this.saveState(3);
                this.resetState(4);
                state.level = 4;
                frag = new DetailFragment();
                break;
            // Mode 7 starts at depth 1, so its grid is saved in slot 1 and the detail screen opens
            // at depth 2.
            case 7:
                this.saveState(1);
                this.resetState(2);
                state.level = 2;
                frag = new DetailFragment();
                break;
            case 8:
                this.saveState(2);
                this.resetState(3);
                state.level = 3;
                frag = new DetailFragment();
                break;
            case 9:
                this.saveState(3);
                this.resetState(4);
                state.level = 4;
                frag = new DetailFragment();
                break;
            // Mode 22 is only handled here; loadItems has no page request for it and navigateBack
            // has no case for it.
            case 22:
                this.saveState(1);
                this.resetState(2);
                state.level = 2;
                frag = new DetailFragment();
                break;
            // A favourite series steps from its seasons (depth 1) into a season's episodes (depth
            // 2), then to the detail screen, which shows state.favoriteItem for this menu.
            case 12:
                switch (state.level) {
                    case 1:
                        this.saveState(1);
                        this.resetState(2);
                        state.level = 2;
                        frag = new MovieGridFragment();
                        break;
                    case 2:
                        this.saveState(2);
                        this.resetState(3);
                        state.level = 3;
                        state.favoriteItem = this.selectedItem;
                        frag = new DetailFragment();
                        break;
                }
                break;
        }

        // Replacing the fragment destroys this grid; its list and selection survive only through
        // the saveState call made above.
        FragmentTransaction fm = getFragmentManager().beginTransaction();
        fm.replace(R.id.mainFrameLayout, frag);
        fm.commit();
    }

    // cell size computor /////////////////////////////////////////////////////////////////////////
    private void computeCellSize(int parentWidth, int parentHeight) {
        // Splits the measured grid area evenly. For example, a 1200 by 400 pixel list in mode 1 (6
        // columns, 2 rows) gives 200 by 200 pixel cells, and in mode 2 (3 rows) 200 by 133. Other
        // modes keep a size of 0.
        switch (state.menuId)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 12:
                this.cellWidth = parentWidth / columnCount;
                this.cellHeight = parentHeight / rowCount;
                break;
        }
    }

    // navigate back handler //////////////////////////////////////////////////////////////////////
    private void navigateBack() {

        Fragment frag = null;

        // Going back only moves level down. The saved slot for that depth still holds its
        // list and selection, so the restored screen shows them.
        switch (state.menuId) {
            // Mode 1 returns from its first grid to the search screen and from its second grid to
            // the first grid.
            case 1:
                switch (state.level) {
                    case 2:
                        state.level = 1;
                        frag = new SearchFragment();
                        break;
                    case 3:
                        state.level = 2;
                        frag = new MovieGridFragment();
                        break;
                }
                break;
            // Modes 2 and 8 return to the main screen at depth 1.
            case 2:
                state.level = 1;
                frag = new MainFragment();
                break;
            // Modes 3, 5 and 9 return to the category screen at depth 2.
            case 3:
                state.level = 2;
                frag = new CategoryFragment();
                break;
            case 4:
                if (state.fromSearch) {
                    switch (state.level) {
                        case 3:
                            state.level = 2;
                            frag = new SearchFragment();
                            break;
                        case 4:
                            state.level = 3;
                            frag = new MovieGridFragment();
                            break;
                    }
                } else {
                    switch (state.level) {
                        case 3:
                            state.level = 2;
                            frag = new CategoryFragment();
                            break;
                        case 4:
                            state.level = 3;
                            frag = new MovieGridFragment();
                            break;
                        case 5:
                            state.level = 4;
                            frag = new MovieGridFragment();
                            break;
                    }
                }
                break;
            case 5:
                state.level = 2;
                frag = new CategoryFragment();
                break;
            // Mode 7 also resets menuId to 0 on leaving, unlike the other modes.
            case 7:
                state.level = 0;
                state.menuId = 0;
                frag = new MainFragment();
                break;
            case 8:
                state.level = 1;
                frag = new MainFragment();
                break;
            case 9:
                state.level = 2;
                frag = new CategoryFragment();
                break;
            // A favourite series returns from its seasons to the favourites screen at depth 0, and
            // from a season's episodes to the seasons grid.
            case 12:
                switch (state.level) {
                    case 1:
                        state.level = 0;
                        frag = new FavoriteFragment();
                        break;
                    case 2:
                        state.level = 1;
                        frag = new MovieGridFragment();
                        break;
                }
                break;
        }

        // The new fragment reads the lowered state.level when it builds its view, so the level
        // change has to come first.
        FragmentTransaction fm = getFragmentManager().beginTransaction();
        fm.replace(R.id.mainFrameLayout, frag);
        fm.commit();
    }

    // state loader ///////////////////////////////////////////////////////////////////////////////
    private void restoreState(int loadIndex) {
        // Reads the slot for one depth; the index is later used by the layout callback to scroll
        // and highlight the restored item.
        this.selectedItem = state.selectedItems[loadIndex];
        this.items = state.itemLists.get(loadIndex);
        this.selectedIndex = state.selectedIndices[loadIndex];
        this.pageNumber = state.pageNumbers[loadIndex];
    }

    // state saver ////////////////////////////////////////////////////////////////////////////////
    private void saveState(int saveIndex) {
        // Writes this screen's list, selection and page number into one depth slot, so navigating
        // back to that depth can restore them.
        state.selectedItems[saveIndex] = this.selectedItem;
        state.itemLists.set(saveIndex, this.items);
        state.selectedIndices[saveIndex] = this.selectedIndex;
        state.pageNumbers[saveIndex] = this.pageNumber;
    }

    // state reset ////////////////////////////////////////////////////////////////////////////////
    private void resetState(int resetIndex) {
        // Empties the next depth's slot, so the screen opened there finds an empty list, starts at
        // index 0 and page 0, and loads afresh. The list is cleared rather than replaced.
        state.selectedItems[resetIndex] = new VodItem();
        state.itemLists.get(resetIndex).clear();
        state.selectedIndices[resetIndex] = 0;
        state.pageNumbers[resetIndex] = 0;
    }

    // progress bar handler ///////////////////////////////////////////////////////////////////////
    private void setLoading(final boolean loading) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                loadingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Remembers, across the asynchronous load, whether finishing should move the selection; the
     * parameter of loadItems has the same name and sets it.
     */
    private boolean selectAfterLoad = false;
    private void loadItems(boolean selectAfterLoad) {
        this.selectAfterLoad = selectAfterLoad;
        // Cleared here and set again only in onLoadFinished, so updateSelection and the scroll
        // listener do not start another request meanwhile.
        canLoadMore = false;
        // Each request passes menu type, parent id and, for some modes, a depth. The parent id is
        // taken from the item saved at an earlier depth.
        switch (state.menuId) {
            case 1:
                switch (state.level) {
                    case 2:
                        // Mode 1 sends the current level as the depth and uses the item chosen one
                        // depth up as parent.
                        new MovieLoadTask().execute(new Integer[]{state.menuId, state.selectedItems[1].getId(), state.level});
                        break;
                    case 3:
                        new MovieLoadTask().execute(new Integer[]{state.menuId, state.selectedItems[2].getId(), state.level});
                        break;
                }
                break;
            case 2:
            case 8:
                // Modes 2 and 8 send no depth, so fetchData leaves it at 0.
                new MovieLoadTask().execute(new Integer[]{state.menuId, state.selectedItems[1].getId()});
                break;
            case 3:
            case 5:
            case 9:
                // A parent id of 0 lists the locally stored recent items instead of asking the
                // server; endReached is set first so no further page is requested.
                if (state.selectedItems[2].getId() == 0) {
                    this.endReached = true;
                    // The store key combines the mode and the parent id. For example, menuId 3
                    // with parent id 7 gives "307".
                    ArrayList<VodItem> recent = (new VodRecentDao(getActivity())).getRecent(String.valueOf(state.menuId * 100 + state.selectedItems[1].getId()));
                    // Recent items are appended to the current list, after any items restored for
                    // this depth.
                    for (int j = 0; j < recent.size(); j++) {
                        items.add(recent.get(j));
                    }
                    // This path finishes synchronously, so onLoadFinished runs before loadItems
                    // returns.
                    onLoadFinished();
                } else {
                    new MovieLoadTask().execute(new Integer[]{state.menuId, state.selectedItems[2].getId()});
                }
                break;
            case 4:
                if (state.fromSearch) {
                    switch (state.level) {
                        case 3:
                            // From a search, mode 4 sends a depth one higher than the level: level
                            // 3 sends 4 and level 4 sends 5.
                            new MovieLoadTask().execute(new Integer[]{state.menuId, state.selectedItems[2].getId(), 4});
                            break;
                        case 4:
                            new MovieLoadTask().execute(new Integer[]{state.menuId, state.selectedItems[3].getId(), 5});
                            break;
                    }
                } else {
                    switch (state.level) {
                        case 3:
                            if (state.selectedItems[2].getId() == 0) {
                                this.endReached = true;
                                ArrayList<VodItem> recent = (new VodRecentDao(getActivity())).getRecent(String.valueOf(state.menuId * 100 + state.selectedItems[1].getId()));
                                for (int j = 0; j < recent.size(); j++) {
                                    items.add(recent.get(j));
                                }
                                onLoadFinished();
                            } else {
                                // From a category, the grid at level 3 sends depth 3; levels 4 and
                                // 5 send depths 4 and 5, with the parent one depth up.
                                new MovieLoadTask().execute(new Integer[]{state.menuId, state.selectedItems[2].getId(), 3});
                            }
                            break;
                        case 4:
                            new MovieLoadTask().execute(new Integer[]{state.menuId, state.selectedItems[3].getId(), 4});
                            break;
                        case 5:
                            new MovieLoadTask().execute(new Integer[]{state.menuId, state.selectedItems[4].getId(), 5});
                            break;
                    }
                }
                break;
            case 7:
                // Mode 7 sends parent 0 and no depth.
                new MovieLoadTask().execute(new Integer[]{state.menuId, 0});
                break;
            // A favourite series (FavoriteFragment, parent 4) lists its seasons, then a season's
            // episodes, as the series menu does.
            case 12:
                switch (state.level) {
                    case 1:
                        // Favourites request as menu type 4; the seasons use the favourite item's
                        // id at depth 4, and the episodes use the season saved at depth 1 with
                        // depth 5.
                        new MovieLoadTask().execute(new Integer[]{4, state.favoriteItem.getId(), 4});
                        break;
                    case 2:
                        new MovieLoadTask().execute(new Integer[]{4, state.selectedItems[1].getId(), 5});
                        break;
                }
                break;
            default:
                break;
        }
    }

    //----- Async task class
    private class MovieLoadTask extends AsyncTask {
        /**
         * Filled from the execute arguments at the start of fetchData, on the background thread.
         */
        int menuType = 0;
        int parentId = 0;
        int depth = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives an Integer array, which arrives here as the varargs array and is
            // cast back before use.
            return this.fetchData((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
                // Runs on the main thread, so handleResult may change the list and views.
                this.handleResult((String) result);
        }

        @Override
        protected void onCancelled() {
            // Hides the spinner if the task is cancelled, since onPostExecute is not called then.
            setLoading(false);
        }

        /**
         * Returns the trimmed response body, or "error" when the request or reading fails.
         */
        protected String fetchData(Integer... params) {
            this.menuType = params[0];
            this.parentId = params[1];
            // depth is sent only when the caller passes a third value; otherwise it stays 0.
            // menuType is the menuId passed as the first value.
            if (params.length > 2) { this.depth = params[2]; }
            // result stays empty only if neither branch assigns it.
            String result = "";
            BufferedReader reader = null;
            // Shown for the whole request; the movie branch hides it on success and handleResult
            // hides it again in every case.
            setLoading(true);
            // Live channel modes 5 and 2 use the channel endpoint with the account's domain,
            // username and password; every other mode uses the movie endpoint.
            if (menuType == 5 || menuType == 2) {
                //  LIVE CHANNEL FETCH //
                try {
                    String username = state.account.getUsername();
                    String password = state.account.getPassword();
                    String domain = state.account.getDomain();
                    String ajaxUrl = AppUrls.apiUrl + "/api/get/x_live_channel";
                    // The account strings are URL-encoded as UTF-8; limit, page and parent are
                    // plain integers. pageLimit and pageNumber are read from the fragment when the
                    // request is built.
                    ajaxUrl = ajaxUrl + "?eflworudTQ5cCm=" + URLEncoder.encode(domain, "UTF-8");
                    ajaxUrl = ajaxUrl + "&uflworuduK6waH=" + URLEncoder.encode(username, "UTF-8");
                    ajaxUrl = ajaxUrl + "&pflworud9nZ54P=" + URLEncoder.encode(password, "UTF-8");
                    ajaxUrl = ajaxUrl + "&lflworudF6qQrm=" + String.valueOf(pageLimit);
                    ajaxUrl = ajaxUrl + "&pflworudD8pLAM=" + String.valueOf(pageNumber);
                    ajaxUrl = ajaxUrl + "&iflworudgL5Ch8=" + String.valueOf(parentId);
                    StringBuilder response = new StringBuilder();
                    URL url = new URL(ajaxUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    InputStream in = conn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                    String text = "";
                    // readLine strips line endings, so each line gets a newline back; the outer
                    // whitespace is trimmed afterwards.
                    while ((text = reader.readLine()) != null) {
                        response.append(text + "\n");
                    }
                    conn.disconnect();
                    result = response.toString().trim();
                } catch (Exception e) {
                    // Any failure is reported by the string "error". handleResult checks for it,
                    // skips parsing and steps pageNumber back, but still finishes the load.
                    result = "error";
                } finally {
                    // The reader is closed on both success and failure; a non-IO failure while
                    // closing also turns the result into "error".
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            result = "error";
                        }
                    }
                }
            } else {
                //  MOVIE FETCH //
                try {
                    // The movie request also carries the menu type and depth, which select the
                    // level of the catalogue being listed.
                    String ajaxUrl = AppUrls.apiUrl + "/api/get/movie";
                    ajaxUrl = ajaxUrl + "?limit=" + String.valueOf(pageLimit);
                    ajaxUrl = ajaxUrl + "&page=" + String.valueOf(pageNumber);
                    ajaxUrl = ajaxUrl + "&parent=" + String.valueOf(parentId);
                    ajaxUrl = ajaxUrl + "&menu=" + String.valueOf(menuType);
                    ajaxUrl = ajaxUrl + "&depth=" + String.valueOf(depth);
                    URL url = new URL(ajaxUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    InputStream in = urlConnection.getInputStream();
                    // This reader uses the platform's default charset, while the channel branch
                    // names UTF-8.
                    BufferedReader movieReader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder buffer = new StringBuilder();
                    String line;
                    while ((line = movieReader.readLine()) != null) {
                        buffer.append(line + "\n");
                    }
                    movieReader.close();
                    urlConnection.disconnect();
                    setLoading(false);
                    result = buffer.toString().trim();
                } catch (Exception e) {
                    result = "error";
                }
            }

            return result;
        }

        protected void handleResult(String result){
            // The result must be a JSON array of objects; a parse failure part way keeps the items
            // already appended and still finishes the load below.
            super.onPostExecute(result);
            if (!result.equals("error")) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                        VodItem item = new VodItem();

                        // Channel modes keep only id, title, poster and stream URL, plus a
                        // description for mode 2; mode 5 always gets an empty description.
                        if (state.menuId == 2 || state.menuId == 5) {
                            if (jsonObject.has("uid")) { item.setId(jsonObject.getInt("uid")); }
                            if (jsonObject.has("title"))  { item.setTitle(jsonObject.getString("title")); }
                            String descriptionString = "";
                            if (state.menuId == 2) {
                                descriptionString = jsonObject.has("description") ? jsonObject.getString("description") : "";
                            }
                            item.setDescription(descriptionString);
                            if (jsonObject.has("poster_url"))  { item.setPosterUrl(jsonObject.getString("poster_url")); }
                            if (jsonObject.has("url"))  { item.setStreamUrl(jsonObject.getString("url")); }
                        } else {
                            // Every field is optional; an absent key leaves the VodItem default
                            // for that field.
                            if (jsonObject.has("uid")) { item.setId(jsonObject.getInt("uid")); }
                            if (jsonObject.has("parent_id")) { item.setPid(jsonObject.getInt("parent_id")); }
                            if (jsonObject.has("title")) { item.setTitle(jsonObject.getString("title")); }
                            if (jsonObject.has("description")) { item.setDescription(jsonObject.getString("description")); }
                            if (jsonObject.has("poster_url")) { item.setPosterUrl(jsonObject.getString("poster_url")); }
                            if (jsonObject.has("length")) { item.setLength(jsonObject.getString("length")); }
                            if (jsonObject.has("actor1")) { item.setActor(jsonObject.getString("actor1")); }
                            if (jsonObject.has("actor2")) { item.setSubs(jsonObject.getString("actor2")); }
                            if (jsonObject.has("stream_url")) { item.setStreamUrl(jsonObject.getString("stream_url")); }
                            if (jsonObject.has("title_url")) { item.setSubtitleUrl(jsonObject.getString("title_url")); }
                            if (jsonObject.has("director")) { item.setDirector(jsonObject.getString("director")); }
                            if (jsonObject.has("release_date")) { item.setReleaseDate(jsonObject.getString("release_date")); }
                            if (jsonObject.has("rating")) { item.setRating(jsonObject.getString("rating")); }
                            if (jsonObject.has("star_rating")) { item.setStarRating(jsonObject.getString("star_rating")); }
                            // The two genres are joined with a space. For example, "Drama" and
                            // "Crime" give "Drama Crime", and only genre2 "Crime" gives " Crime"
                            // with a leading space.
                            String genre = "";
                            if (jsonObject.has("genre1")) { genre = jsonObject.getString("genre1"); }
                            if (jsonObject.has("genre2")) { genre += " " + jsonObject.getString("genre2"); }
                            item.setGenre(genre);
                        }

                        // Appended to the shared list; the grid only shows it after onLoadFinished
                        // calls notifyDataSetChanged.
                        items.add(item);
                    }

                    // An empty page marks the end, so neither scrolling nor selection asks for
                    // another page.
                    if (jsonArray.length() == 0) {
                        endReached = true;
                    }

                } catch (Exception e) {
                }
            } else {
                // The failed page is asked for again by the next load.
                pageNumber--;
            }

            // Runs for success, parse failure and request failure alike, so canLoadMore is always
            // restored once a server load returns.
            setLoading(false);
            onLoadFinished();
        }
    }

    //----- View handlers
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid layout assumes a landscape screen, so the orientation is fixed before the view
        // is built.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        rootView = inflater.inflate(R.layout.fragment_main_grid, container, false);
        // The root view takes focus so the D-pad and buttons reach onKey.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this);

        // The version name is shown as "v " plus the value from AppInfo.
        versionTextView = (TextView) rootView.findViewById(R.id.versionTextView);
        versionTextView.setText("v " + AppInfo.getVersionName(getActivity()));

        // The spinner must be bound before any load, since setLoading posts changes to it.
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.loadingProgress);

        //----- load state
        restoreState(state.level);

        //----- initialize views
        bindViews();

        // Cell sizes need the measured width and height of the list, which exist only after
        // layout. The listener removes itself on its first call, so the adapter, grid and first
        // load are set up once.
        itemListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //----- set column count
                setColumnCount();

                //----- set row count
                setRowCount();

                //----- compute page limit
                computePageLimit();

                //----- compute cell width
                computeCellSize(itemListView.getWidth(), itemListView.getHeight());

                //----- remove layout listener
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // Before Jelly Bean only the older removal method exists; from it on, the
                    // newer one is used.
                    itemListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    itemListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // A tapped or clicked item moves the selection to its position, updates the panel,
                // and then opens the next screen as the select key does.
                CategorySelectListener onItemSelected = new CategorySelectListener() {
                    @Override
                    public void onCategorySelected(VodItem item) {
                        itemTitleTextView.setText(item.getTitle());
                        selectedItem = item;
                        selectedIndex = selectedItem.getPosition();
                        updateSelection();
                        navigateForward();
                    }
                };

                //----- initialize adapter
                itemAdapter = new VideoGridAdapter(getContext(), onItemSelected);
                // The adapter gets the cell size computed above; the restored index is highlighted
                // and scrolled to before any load.
                itemAdapter.setItemSize(cellWidth, cellHeight);
                itemAdapter.setVideos(items);
                itemAdapter.setSelectedIndex(selectedIndex);

                //----- initialize grid view
                gridLayoutManager  = new GridLayoutManager(getContext(), columnCount, GridLayoutManager.VERTICAL, false);
                gridLayoutManager.scrollToPosition(selectedIndex);
                itemListView.setHasFixedSize(true);
                itemListView.setLayoutManager(gridLayoutManager);
                itemListView.setAdapter(itemAdapter);
                // Added after computePageLimit, so the listener gets the real page size.
                itemListView.addOnScrollListener(createScrollListener());

                // A restored non-empty list is shown as saved; only an empty one triggers the
                // first page, with selection once it arrives.
                if (items.size() == 0) {
                    loadItems(true);
                }

            }
        });

        // Bound before the layout callback runs, so updateSelection can fill the description panel
        // after the first load.
        descriptionLayout = (LinearLayout) rootView.findViewById(R.id.desLayout);
        descriptionTitleView = (TextView) rootView.findViewById(R.id.desTitleTextView);
        descriptionPlotView = (TextView) rootView.findViewById(R.id.desPlotTextView);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {

        // Movement acts on key down, so a held key that repeats keeps moving the selection.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                //----- move left
                this.selectedIndex--;
                // Moving left from index 0 gives -1, which updateSelection clamps back to 0.
                updateSelection();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                //----- move right
                this.selectedIndex++;
                // Moving right past the last loaded item asks for the next page, unless the end
                // was reached or a load is pending.
                updateSelection();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                //----- move up
                this.selectedIndex -= columnCount;
                // Up moves one row by subtracting the column count; for example, index 3 with 6
                // columns gives -3, clamped to 0.
                updateSelection();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                //----- move down
                this.selectedIndex += columnCount;
                // Down adds one row; for example, index 20 with 24 loaded gives 26, which loads
                // the next page and then selects 26 or clamps to the last item.
                updateSelection();
                return true;
            }
        }

        // Select and back act on key up, so a single press changes the screen once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                //----- select item, only when the index points at a loaded item
                if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
                    VodItem item = this.items.get(this.selectedIndex);
                    itemTitleTextView.setText(item.getTitle());
                    this.selectedItem = item;

                    //----- navigate forward
                    navigateForward();
                }
                // The key is consumed even when no loaded item is selected.
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                // Back keys are consumed here, so the fragment decides the previous screen instead
                // of the default back handling.
                navigateBack();
                return true;
            }
        }

        // Other keys and other actions are left to the default handling.
        return false;
    }
}
