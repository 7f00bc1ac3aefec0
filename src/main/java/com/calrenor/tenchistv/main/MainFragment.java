/*
 * Shows one level of a menu as a horizontally scrolling row, fills it page by page from the server
 * on background tasks, and opens the chosen entry in a new fragment. All navigation state lives in
 * the shared AppState: menuId picks the menu, and level picks which slot of selectedItems,
 * itemLists, selectedIndices and pageNumbers this screen restores in onCreateView and saves before
 * going deeper. The adapter and layout manager are built only after the first layout pass, because
 * item width depends on the list's measured width. Key presses move currentIndex and call
 * showSelectedItem, which may start the next page load, while the idle flag stops scrolling and
 * key presses from starting a second load while one runs.
 */
package com.calrenor.tenchistv.main;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.endless.scroll.recycler.listener.EndlessScrollListener;
import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.AppUrls;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.adapter.MenuAdapter;
import com.calrenor.tenchistv.model.VodItem;
import com.calrenor.tenchistv.util.AppInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a horizontal list of menu items and opens the selected one.
 */
public class MainFragment extends android.support.v4.app.Fragment implements View.OnKeyListener {
    private TextView versionTextView = null;

    private ProgressBar loadingProgress;
    private TextView notAuthenticatedView, descriptionView;

    private RecyclerView itemListView;
    private RelativeLayout spaceLayout, arrowBarLayout;

    private View rootView;

    private MenuAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Position of the highlighted entry in items. Key presses can push it to -1 or past the end
     * for a moment; showSelectedItem either loads more or clamps it back into range.
     */
    private int currentIndex = 0;
    /**
     * Items that fit across the list width: 4 or 3 for the menus computeColumnCount knows,
     * otherwise left at 0. computeItemSize divides by it only for menu ids that also set it here.
     */
    private int columnCount = 0;
    private int itemWidth = 0, itemHeight = 0;
    /**
     * After loadState this is the very list object held in the AppState slot, so pages appended by
     * LoadCategoriesTask land in that slot even before saveState runs.
     */
    private ArrayList<VodItem> items = new ArrayList<VodItem>();
    /**
     * page is the zero-based number of the last page requested. The first load of a fresh slot
     * asks for page 0; later loads increment it before starting.
     */
    private int pageSize = 0, page = 0;
    /**
     * idle is false while a LoadCategoriesTask runs; noMoreItems becomes true once a page comes
     * back empty and then blocks further page requests.
     */
    private boolean idle = true, noMoreItems = false;
    private VodItem selectedItem = null;
    /**
     * Tells onLoadFinished whether to re-run showSelectedItem once the page has arrived, so a
     * selection that ran past the end lands on a newly loaded item.
     */
    private boolean selectAfterLoad = false;
    /**
     * Written on the background thread and read by onCancelled to pick the error label.
     */
    private String errorReason = "";

    /**
     * Singleton shared across screens; holds the menu id, level and per-level slots this fragment
     * restores and saves.
     */
    AppState appState = AppState.getInstance();

    /**
     * Posts to the main looper because LoadCategoriesTask calls it from doInBackground, where
     * views must not be touched.
     */
    private void showError(boolean visible, String reason) {
        final String finalReason = reason;
        final boolean finalVisible = visible;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // The reason picks the label: one for a missing password, one for a failed URL
                // load, and the not-authorized text for anything else.
                if (finalVisible) {
                    if (finalReason == "no_password")
                        notAuthenticatedView.setText(R.string.lbl_no_password);
                    else if (finalReason == "url_loading_failed")
                        notAuthenticatedView.setText(R.string.lbl_stream_url_loading_failed);
                    else
                        notAuthenticatedView.setText(R.string.lbl_not_authorized);
                    notAuthenticatedView.setVisibility(View.VISIBLE);
                } else notAuthenticatedView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Needs rootView inflated first, so onCreateView calls it only after inflate.
     */
    private void bindViews() {
        itemListView = (RecyclerView) rootView.findViewById(R.id.itemListView);
        spaceLayout = (RelativeLayout) rootView.findViewById(R.id.spaceLayout);
        arrowBarLayout = (RelativeLayout) rootView.findViewById(R.id.layout_arrow_bar);
        descriptionView = (TextView) rootView.findViewById(R.id.descriptionTextView);
    }

    /**
     * Menus 0, 2, 5 and 8 show four items across, menus 3, 4, 6 and 9 show three.
     */
    private void computeColumnCount() {
        switch (appState.menuId) {
            case 0:
            case 2:
            case 5:
            case 8:
                columnCount = 4;
                break;
            case 3:
            case 4:
            case 6:
            case 9:
                columnCount = 3;
                break;
            // Other menu ids keep columnCount at 0; computeItemSize also skips those ids, so no
            // division by zero follows.
            default:
                return;
        }
    }

    /**
     * Every listed menu requests 10 items per page; other ids keep 0 and never start a load, since
     * loadPage handles the same ids.
     */
    private void computePageSize() {
        switch (appState.menuId) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                pageSize = 10;
                break;
            default:
                return;
        }
    }

    /**
     * Uses the same grouping as computeColumnCount: four-across menus get the smaller size_20 side
     * padding, three-across menus get size_80 on left and right.
     */
    private void applyPadding() {
        int leftPadding = 0;
        switch (appState.menuId) {
            case 0:
            case 2:
            case 5:
            case 8:
                leftPadding = (int) getContext().getResources().getDimension(R.dimen.size_20);
                break;
            case 3:
            case 4:
            case 6:
            case 9:
                leftPadding = (int) getContext().getResources().getDimension(R.dimen.size_80);
                break;
            // Unknown menu ids return before setPadding, leaving the layout's own padding.
            default:
                return;
        }

        AppInfo.setPadding(spaceLayout, leftPadding, 0, leftPadding, 0);

    }

    /**
     * pageSize is passed in at creation, so computePageSize must already have run; onCreateView
     * does that before the layout callback creates this listener.
     */
    private EndlessScrollListener createScrollListener() {
        return new EndlessScrollListener(pageSize, layoutManager) {
            @Override
            public void onLoadMore(int totalItemCount) {
                // Only one page is requested per idle period, so a burst of scroll callbacks
                // starts a single request.
                if (idle && !noMoreItems) {
                    page ++;
                    loadPage(false);
                }
            }
        };
    }

    /**
     * Selects before clearing the busy flag, so a page that added no items clamps the selection
     * instead of starting the next page load.
     */
    private void onLoadFinished() {
        // Redraws the row so items appended by onPostExecute appear.
        adapter.notifyDataSetChanged();

        if (selectAfterLoad) {
            showSelectedItem();
        }

        idle = true;
    }

    /**
     * Moves the highlight to currentIndex. Example: 10 items, right key sets currentIndex to 10;
     * with more pages left and no load running, page rises and loadPage(true) starts, returning at
     * once. When the page arrives onLoadFinished calls this again while idle is still false, so it
     * clamps instead of loading again.
     */
    private void showSelectedItem() {
        if (currentIndex >= items.size()) {
            if (!noMoreItems) {
                if (idle) {
                    page ++;
                    loadPage(true);
                    return;
                }
            }
        }

        // Clamping runs in this order so an empty list gives -1 and then 0, and the size check
        // below skips the view updates.
        if (currentIndex >= items.size()) currentIndex = items.size() - 1;
        if (currentIndex < 0) currentIndex = 0;

        if (items.size() > 0) {
            selectedItem = items.get(currentIndex);

            descriptionView.setText(selectedItem.getDescription());
            // Scrolling to the index keeps the highlighted item on screen; the adapter is told the
            // index so it can draw the highlight.
            layoutManager.scrollToPosition(currentIndex);
            adapter.setSelectedIndex(currentIndex);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each step to a deeper screen saves the current slot, clears the next one and raises
     * level before the new fragment is created. That order matters because the new fragment's
     * onCreateView loads the slot named by level.
     */
    private void openSelectedItem() {
        android.support.v4.app.Fragment newFragment = null;

        // Before the list has loaded there is no item to open.
        if (items.size() == 0) return;

        // On the top menu the chosen entry's id becomes the menu id, so the switch below
        // dispatches on the entry picked there.
        if (appState.level == 0) {
            appState.menuId = selectedItem.getId();
        }

        // Deeper levels keep the menuId set at level 0, so the inner switches choose the screen by
        // level.
        switch (appState.menuId) {
            case 1:
                new SaveUsageTask().execute();
                break;
            case 2:
                // At level 2 or deeper no case matches, newFragment stays null and nothing opens.
                switch (appState.level) {
                    case 0:
                        saveState(0);
                        resetState(1);
                        appState.level = 1;
                        newFragment = new MainFragment();
                        break;
                    case 1:
                        saveState(1);
                        resetState(2);
                        appState.level = 2;
                        newFragment = new MovieGridFragment();
                        break;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
                switch (appState.level) {
                    case 0:
                        saveState(0);
                        resetState(1);
                        appState.level = 1;
                        newFragment = new MainFragment();
                        break;
                    case 1:
                        saveState(1);
                        resetState(2);
                        appState.level = 2;
                        // An entry titled "search" in any letter case opens the search screen with
                        // an empty query; every other entry opens its category screen.
                        if (selectedItem.getTitle().toLowerCase().equals("search")) {
                            appState.searchFocus = 1;
                            appState.searchQuery = "";
                            appState.fromSearch = true;
                            newFragment = new SearchFragment();
                        } else {
                            appState.fromSearch = false;
                            newFragment = new CategoryFragment();
                        }
                        break;
                }
                break;
            // Menu 7 goes straight to the movie grid whatever the level, always saving slot 0 and
            // using slot 1.
            case 7:
                saveState(0);
                resetState(1);
                appState.level = 1;
                newFragment = new MovieGridFragment();
                break;
            case 8:
                switch (appState.level) {
                    case 0:
                        saveState(0);
                        resetState(1);
                        appState.level = 1;
                        newFragment = new MainFragment();
                        break;
                    case 1:
                        saveState(1);
                        resetState(2);
                        appState.level = 2;
                        newFragment = new MovieGridFragment();
                        break;
                }
                break;
            // Menus 10, 11 and 12, like menu 1, only report usage here;
            // SaveUsageTask.onPostExecute saves the slots and opens their screen.
            case 10:
                new SaveUsageTask().execute();
                break;
            case 11:
                new SaveUsageTask().execute();
                break;
            case 12:
                new SaveUsageTask().execute();
                break;
        }

        // Menus 1, 10, 11 and 12 switch fragments after the usage has been saved. Other ids that no
        // case handles open nothing.
        if (newFragment != null &&
                appState.menuId != 1 &&
                appState.menuId != 12 &&
                appState.menuId != 10 &&
                appState.menuId != 11) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.mainFrameLayout, newFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Back from any submenu jumps straight to the top menu, not one level up; the new MainFragment
     * restores slot 0, which holds the list and selection saved when the submenu was opened. On
     * the top menu Back quits.
     */
    private void goBack() {
        if (appState.menuId == 0) {
            exitApp();
        } else {
            appState.menuId = 0;
            appState.level = 0;
            MainFragment fragment = new MainFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.mainFrameLayout, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Each item takes an equal share of the list width and its full height; for example a
     * 1600-pixel-wide list with 4 columns gives 400-pixel items.
     */
    private void computeItemSize(int width, int itemHeight) {
        switch (appState.menuId) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                this.itemWidth = width / columnCount;
                this.itemHeight = itemHeight;
                break;
            default:
                return;
        }

    }

    /**
     * The slot index is the level, so level 0 restores the top menu and level 1 the submenu.
     */
    private void loadState(int index) {
        selectedItem = appState.selectedItems[index];
        items = appState.itemLists.get(index);
        currentIndex = appState.selectedIndices[index];
        page = appState.pageNumbers[index];
    }

    /**
     * Must run before level is raised, so the slot being left keeps its list, page and selection
     * for when the user comes back.
     */
    private void saveState(int index) {
        appState.selectedItems[index] = selectedItem;
        appState.itemLists.set(index, items);
        appState.selectedIndices[index] = currentIndex;
        appState.pageNumbers[index] = page;
    }

    /**
     * Clears the slot's list in place and zeroes its page and index, so the next screen at this
     * level starts empty and loads from page 0.
     */
    private void resetState(int index) {
        appState.selectedItems[index] = new VodItem();
        appState.itemLists.get(index).clear();
        appState.selectedIndices[index] = 0;
        appState.pageNumbers[index] = 0;
    }

    /**
     * Posted to the main looper for the same reason as showError; it is called from both
     * background and main threads.
     */
    private void showLoading(boolean visible) {
        final boolean finalVisible = visible;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                loadingProgress.setVisibility(finalVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Flags are set before the task starts, so scroll or key events arriving during the request
     * see idle as false and do not start another one.
     */
    private void loadPage(boolean needSelect) {
        selectAfterLoad = needSelect;
        idle = false;

        switch (appState.menuId) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                new LoadCategoriesTask().execute(appState.menuId);
                break;
        }
    }

    /**
     * menuId is reset first so the top menu shows if the process is started again.
     */
    protected void exitApp() {
        appState.menuId = 0;
        getActivity().finish();
        System.exit(0);
    }

    /**
     * Fetches one page for menuType on a background thread and appends the parsed entries to items
     * in onPostExecute. Menus 2 and 5 first refresh the account password and then read a live
     * category list; all other menus read the plain category list. Any failure cancels the task so
     * onCancelled runs instead of onPostExecute.
     */
    private class LoadCategoriesTask extends AsyncTask {
        /**
         * Kept as a field because onPostExecute needs it to choose which JSON keys to read.
         */
        int menuType = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A view is shown from the main thread; after a failed load the bar is gone.
            arrowBarLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Object[] param) {
            // The single parameter is the menu id passed by loadPage.
            menuType = (int) param[0];

            StringBuilder builder = new StringBuilder();

            // Both calls post to the main thread, so they are safe to make from here.
            showLoading(true);
            showError(false, "");

            // Menus 2 and 5 take the authenticated branch below; every other menu uses this plain
            // request.
            if (menuType != 5 && menuType != 2) {
                String device = "";
                try {
                    String model = Build.MODEL;
                    if (menuType == 0) {
                        // Report these models as "Cube" devices
                        switch (model) {
                            case "AFTR":
                            case "AFTA":
                                device = "Cube";
                                break;
                        }
                    }

                    // device is empty unless the model matched above, so the query ends with an
                    // empty device value on other hardware.
                    String urlText = AppUrls.apiUrl + "/api/get/category?parent=0";
                    urlText += "&limit=" + String.valueOf(pageSize);
                    urlText += "&page=" + String.valueOf(page);
                    urlText += "&menu=" + String.valueOf(menuType);
                    urlText += "&device=" + device;

                    HttpURLConnection connection = (HttpURLConnection) new URL(urlText).openConnection();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }
                    reader.close();
                    connection.disconnect();
                    // Returns the trimmed body. On any exception the code falls through to cancel
                    // with the loading-failed reason.
                    return builder.toString().trim();
                } catch (Exception e) {
                    errorReason = "url_loading_failed";
                }
            } else {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(AppUrls.apiUrl + "/api/x_auth/user");
                // Sends the stored account password as a header; on success the response supplies
                // a new password that replaces it before the list request.
                httpGet.setHeader("eflworudcHPS25", appState.account.getPassword());
                try {
                    HttpResponse response = httpClient.execute(httpGet);
                    BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                    StringBuilder str = new StringBuilder();
                    String line = null;
                    while((line = in.readLine()) != null) {
                        str.append(line);
                    }
                    in.close();
                    httpClient.getConnectionManager().shutdown();
                    String responseText = str.toString();
                    JSONObject jsonObject = new JSONObject(responseText);
                    String result = jsonObject.getString("result");
                    // Any result other than success or no_password is treated as a failed
                    // authorization.
                    if (result.equals("success")) {
                        String password = jsonObject.getString("password");
                        appState.account.setPassword(password);
                    } else if (result.equals("no_password")) {
                        errorReason = "no_password";
                        cancel(true);
                        return "error";
                    } else {
                        errorReason = "failed";
                        cancel(true);
                        return "error";
                    }
                } catch(Exception e) {
                    Log.e("TAG", e.toString());

                    cancel(true);
                    return "error";
                }

                // Menu 2 asks for type 1 and menu 5 for type 0.
                String type = menuType == 2 ? "1" : "0";

                // The query carries, in order, the type, pageSize and page.
                String urlText = AppUrls.apiUrl + "/api/get/x_live_category" + "?iflworudy2Mg8F=0";
                urlText += "&sflworud7FSpkV=" + type;
                urlText += "&lflworudk4E26Q=" + String.valueOf(pageSize);
                urlText += "&pflworudj67Hm4=" + String.valueOf(page);

                BufferedReader reader = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(urlText);
                    connection = (HttpURLConnection) url.openConnection();
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }
                    return builder.toString().trim();
                } catch (Exception e) {
                    errorReason = "url_loading_failed";
                    cancel(true);
                    return "error";
                } finally {
                    // The finally block closes the reader and connection on success and on failure
                    // alike.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            // Reached only when the plain request threw, after errorReason was set.
            cancel(true);
            return "error";
        }

        /**
         * Runs in place of onPostExecute whenever the task was cancelled in doInBackground. The
         * failed page is stepped back so the next load asks for it again.
         */
        @Override
        protected void onCancelled() {
            // Example: loading page 3 fails, page drops to 2, and the next onLoadMore raises it
            // back to 3.
            page --;
            idle = true;
            showLoading(false);
            showError(true, errorReason);
            arrowBarLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Object obj) {
            // The body returned by doInBackground, expected to be a JSON array of entries.
            String result = (String) obj;

            super.onPostExecute(result);

            if (!result.equals("error")) {
                try {
                    JSONArray jsonArray = new JSONArray(result);

                    for (int i = 0; i < jsonArray.length(); i ++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // Live menus 2 and 5 use the id, category_name and category_image keys and
                        // have no description; other menus use uid, title, description and
                        // poster_url.
                        int id = object.getInt(menuType == 5 || menuType == 2 ? "id" : "uid");
                        String title = object.getString(menuType == 5 || menuType == 2 ? "category_name" : "title");
                        String description = menuType == 5 || menuType == 2 ? "" : object.getString("description");
                        String posterUrl = object.getString(menuType == 5 || menuType == 2 ? "category_image" : "poster_url");

                        VodItem vodItem = new VodItem();
                        vodItem.setId(id);
                        vodItem.setTitle(title);
                        vodItem.setDescription(description);
                        vodItem.setPosterUrl(posterUrl);

                        // Appends to the current list, so each page extends what earlier pages
                        // loaded.
                        items.add(vodItem);
                    }

                    // An empty page marks the end, stopping both scroll-driven and key-driven
                    // loading.
                    if (jsonArray.length() == 0)
                        noMoreItems = true;
                } catch (Exception e) {
                    // Entries parsed before the failing one stay in items.
                    cancel(true);
                }
            }

            // The spinner is hidden before onLoadFinished so it is gone by the time the selection
            // is redrawn.
            showLoading(false);

            onLoadFinished();
        }
    }

    /**
     * Reports that the user opened menu 1, 10, 11 or 12, then opens that menu's screen. The
     * server's reply is not checked, so the screen opens even when the report fails.
     */
    private class SaveUsageTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object[] params) {
            try {
                // The status value is always the fixed string 0,0,0.
                String urlText = AppUrls.apiUrl + "/api/save_usage" + "?userid=" + appState.account.getUserId();
                urlText += "&menu=" + appState.menuId + "&status=0,0,0";

                URL url = new URL(urlText);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                while ((inputLine = bufferedReader.readLine()) != null)
                    stringBuilder.append(inputLine + "\n");
                bufferedReader.close();
                urlConnection.disconnect();

                return stringBuilder.toString().trim();
            } catch (Exception e) {
                // Errors become "error", which onPostExecute ignores just like a real reply.
                return "error";
            }
        }

        @Override
        protected void onPostExecute(Object obj) {
            String result = (String) obj;

            super.onPostExecute(result);

            android.support.v4.app.Fragment newFragment = null;

            // Each case saves slot 0 and clears slot 1 before creating the screen, matching the
            // order openSelectedItem uses.
            switch (appState.menuId) {
                case 1:
                    saveState(0);
                    resetState(1);
                    appState.level = 1;
                    appState.searchFocus = 1;
                    appState.searchQuery = "";
                    newFragment = new SearchFragment();
                    break;
                case 11:
                    saveState(0);
                    resetState(1);
                    appState.level = 1;
                    newFragment = new GuideFragment();
                    break;
                case 10:
                    saveState(0);
                    resetState(1);
                    appState.level = 1;
                    newFragment = new SettingFragment();
                    break;
                // Unlike the other cases, menu 12 leaves level unchanged.
                case 12:
                    saveState(0);
                    resetState(1);
                    newFragment = new FavoriteFragment();
                    break;
            }
            // Only menus 1, 10, 11 and 12 start this task, and each has a case above, so
            // newFragment is set here.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.mainFrameLayout, newFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every menu screen runs in landscape.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        rootView = inflater.inflate(R.layout.fragment_main_horizontal, container, false);

        // The root view takes focus so D-pad and button presses reach onKey.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this);

        versionTextView = (TextView) rootView.findViewById(R.id.versionTextView);
        versionTextView.setText("v " + AppInfo.getVersionName(getActivity()));

        loadingProgress = (ProgressBar) rootView.findViewById(R.id.loadingProg);
        notAuthenticatedView = (TextView) rootView.findViewById(R.id.txt_not_authenticated);

        // Restores the slot for the current level before any view uses items or currentIndex.
        loadState(appState.level);

        bindViews();

        // Column count and page size must be set before the layout callback computes item size and
        // creates the scroll listener.
        computeColumnCount();

        computePageSize();

        applyPadding();

        // Item size depends on the list's measured width and height, known only after layout, so
        // the adapter and layout manager are built here.
        itemListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                computeItemSize(itemListView.getWidth(), itemListView.getHeight());

                // The listener removes itself so the setup runs once; older Android versions only
                // have the deprecated removal method.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    itemListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    itemListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // A tapped or chosen item becomes the selection at its own position and is opened
                // at once.
                CategorySelectListener listener = new CategorySelectListener() {
                    @Override
                    public void onCategorySelected(VodItem item) {
                        selectedItem = item;
                        currentIndex = selectedItem.getPosition();
                        showSelectedItem();
                        openSelectedItem();
                    }
                };

                adapter = new MenuAdapter(getContext(), listener);

                adapter.setItemSize(itemWidth, itemHeight);
                // The adapter gets the same items list that loads append to, so
                // notifyDataSetChanged shows new pages.
                adapter.setVideos(items);
                adapter.setSelectedIndex(currentIndex);

                layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                layoutManager.scrollToPosition(currentIndex);

                itemListView.setHasFixedSize(true);
                itemListView.setLayoutManager(layoutManager);
                itemListView.setAdapter(adapter);

                itemListView.addOnScrollListener(createScrollListener());

                // A restored non-empty list is shown as is at its saved index; an empty one
                // triggers the first load with selection afterwards.
                if (items.size() == 0) {
                    loadPage(true);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Moves happen on key down so holding a direction repeats; open and back wait for key up.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                // Going left from 0 gives -1, which showSelectedItem clamps back to 0.
                currentIndex --;
                showSelectedItem();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                currentIndex ++;
                showSelectedItem();
                return true;
            }
        } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            // Enter, D-pad centre and gamepad A open the selected item; Back and gamepad B go
            // back.
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                openSelectedItem();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                goBack();
                return true;
            }
        }

        // Other keys are not consumed, so the system still handles them.
        return false;
    }
}
