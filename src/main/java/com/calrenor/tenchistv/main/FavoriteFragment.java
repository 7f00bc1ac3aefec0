/*
 * Shows the favorites as a list of categories, each holding its own items, and lets the remote or
 * a touch pick one. onCreateView restores the last group and item indices from AppState. It
 * attaches the adapter once the list has been laid out and starts FavoriteLoader, which downloads
 * a JSON array off the main thread, splits it into Category groups by parent_id and hands them to
 * refreshList. Key presses and touches move groupIndex and itemIndex through updateSelection,
 * which wraps them back into range. Opening an item saves the selection into AppState and replaces
 * the main frame with a screen chosen by the item's pid.
 */
package com.calrenor.tenchistv.main;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.AppUrls;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.adapter.CategoryListAdapter;
import com.calrenor.tenchistv.model.Category;
import com.calrenor.tenchistv.model.VodItem;
import com.calrenor.tenchistv.util.AppInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteFragment extends Fragment implements View.OnKeyListener {


    /**
     * Shared singleton that carries the saved favorite selection, level and menu state between
     * this screen and the screens it opens.
     */
    AppState appState = AppState.getInstance();

    private View rootView;
    private TextView versionText = null;


    private ListView favoriteListView;
    private CategoryListAdapter favoriteAdapter;

    /**
     * Current category and current item within that category; a key press can push them out of
     * range briefly, until updateSelection wraps them.
     */
    private int groupIndex = 0;
    private int itemIndex = 0;


    /**
     * Item handed to openSelectedItem, set just before each open, either from a touch or from the
     * indices when confirm is pressed.
     */
    private VodItem selectedItem = null;

    /**
     * Categories built by FavoriteLoader; it starts empty, so keys pressed before the load
     * finishes change nothing, and each load appends to it rather than replacing it.
     */
    private ArrayList<Category> groups;

    public FavoriteFragment() {
        groups = new ArrayList<Category>();
    }

    /**
     * Pushes the loaded groups into the adapter, then reapplies the saved selection so the
     * restored indices are checked against the real data.
     */
    private void refreshList() {

        favoriteAdapter.setCategories(groups);
        favoriteAdapter.notifyDataSetChanged();
        updateSelection();
    }//refreshList

    /**
     * Wraps out-of-range indices instead of clamping them: with 3 groups, DOWN from group 2 gives
     * 3, which becomes 0, and UP from 0 gives -1, which becomes 2. The item index is checked
     * against the group only after the group is fixed, so moving to a 3-item group with itemIndex
     * 5 resets it to 0. With no groups nothing is touched.
     */
    private void updateSelection() {

        if (groups.size() > 0) {

            if (groupIndex >= groups.size())
                groupIndex = 0;

            if (groupIndex < 0)
                groupIndex = groups.size() - 1;

            if (itemIndex >= groups.get(groupIndex).getItems().size())
                itemIndex = 0;

            if (itemIndex < 0)
                itemIndex = groups.get(groupIndex).getItems().size() - 1;

            favoriteAdapter.setSelection(groupIndex, itemIndex);
            favoriteAdapter.notifyDataSetChanged();
            // Scrolls the list so that the selected group's row is on screen.
            favoriteListView.setSelection(groupIndex);
        }
    }//updateSelection

    private void openSelectedItem() {

        // The group and item indices are kept in favoriteGroup and favoriteIndex so that a later view of
        // this screen restores the same selection.
        appState.favoriteGroup = groupIndex;
        appState.favoriteIndex = itemIndex;
        appState.favoriteItem = selectedItem;

        Fragment fragment = null;
        // Pids 3, 22 and 7 open the same detail screen, pid 4 opens a grid, and any other pid
        // falls to default.
        switch (selectedItem.getPid()) {
            case 3:
                fragment = new DetailFragment();
                break;
            case 22:
                fragment = new DetailFragment();
                break;
            case 7:
                fragment = new DetailFragment();
                break;
            case 4:
                // The grid restores the slot level names: slot 1, emptied for this series.
                appState.level = 1;
                appState.itemLists.get(1).clear();
                // Index and page for level 1 are reset along with its list, so the grid starts at
                // position 0 on page 0.
                appState.selectedIndices[1] = 0;
                appState.pageNumbers[1] = 0;
                fragment = new MovieGridFragment();
                break;
            default:
                fragment = null;
        }
        // A kind with no screen of its own opens nothing.
        if (fragment == null) {
            return;
        }
        // Show the fragment in the main frame
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // No addToBackStack call is made, so this replacement is not recorded in the fragment
        // manager's back stack.
        transaction.replace(R.id.mainFrameLayout, fragment);
        transaction.commit();
    }
    /**
     * Returns to the main screen; the favorite selection in AppState is left untouched, so coming
     * back here restores it.
     */
    private void goBack() {

        // Level and menu go back to 0 before the main screen is built.
        appState.level = 0;
        appState.menuId = 0;

        Fragment fragment = new MainFragment();
        // Show the fragment in the main frame
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.mainFrameLayout, fragment);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //set screen orientation to landscape
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_main_favorite,
                container, false);

        //set focus and on key listener
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this);

        // display current version
        versionText = (TextView) rootView.findViewById(R.id.versionTextView);
        versionText.setText("v " + AppInfo.getVersionName(getActivity()));



        // Restores the selection saved by openSelectedItem; it is only range-checked once the data
        // arrives and refreshList runs.
        groupIndex = appState.favoriteGroup;
        itemIndex = appState.favoriteIndex;

        favoriteListView = (ListView) rootView.findViewById(R.id.favoriteListView);
        CategorySelectListener selectionListener = new CategorySelectListener() {
            @Override
            public void onCategorySelected(VodItem item) {

                // A touched item opens directly; groupIndex and itemIndex follow the touch, so the
                // selection is restored on return.
                selectedItem = item;
                // There is no break, so if the same item appears in several groups, the last group
                // containing it wins; indexOf matches with equals.
                for (int g = 0; g < groups.size(); g++) {
                    int index = groups.get(g).getItems().indexOf(item);
                    if (index >= 0) {
                        groupIndex = g;
                        itemIndex = index;
                    }
                }
                updateSelection();
                openSelectedItem();

            }
        };
        favoriteAdapter = new CategoryListAdapter(getContext(), selectionListener);

        // The list has no size until its first layout, so the adapter is attached here, sized to
        // the list's width and half its height so that each row takes half the list.
        favoriteListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int listWidth = favoriteListView.getWidth();
                final int listHeight = favoriteListView.getHeight();

                // The listener removes itself so this runs only once; the removal method was
                // renamed in API 16, hence the version check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    favoriteListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    favoriteListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                favoriteAdapter.setItemSize(listWidth, listHeight / 2);
                favoriteListView.setAdapter(favoriteAdapter);
                // Reapplies the restored group now that the adapter is attached.
                favoriteListView.setSelection(groupIndex);

            }
        });


        // The download runs off the UI thread; groups stays empty until onPostExecute parses the
        // result.
        new FavoriteLoader().execute();


        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    /**
     * Navigation keys act on press, while open and back act on release; returning true consumes
     * the event, and false lets other handlers see it.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                // LEFT/L1 and RIGHT/R1 move within a group and UP/DOWN move between groups;
                // updateSelection wraps the result, so RIGHT on the last item goes to the first.
                itemIndex -= 1;
                updateSelection();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                itemIndex += 1;
                updateSelection();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                groupIndex -= 1;
                updateSelection();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                groupIndex += 1;
                updateSelection();
                return true;
            }
        }
        if ((event.getAction() == KeyEvent.ACTION_UP)) {
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                    || (keyCode == KeyEvent.KEYCODE_ENTER)
                    || (keyCode == KeyEvent.KEYCODE_BUTTON_A)) {

                // Without loaded groups the confirm key is still consumed but opens nothing.
                if (groups.size() > 0) {
                    selectedItem = groups.get(groupIndex).getItems().get(itemIndex);
                    openSelectedItem();
                }
                return true;
            }
            if ((keyCode == KeyEvent.KEYCODE_BACK)
                    || (keyCode == KeyEvent.KEYCODE_BUTTON_B)) {

                goBack();
                return true;
            }
        }

        return false;
    }


    /**
     * fetchFavorites runs in doInBackground and parseFavorites in onPostExecute, so groups and the
     * adapter are only changed on the main thread.
     */
    private class FavoriteLoader extends AsyncTask<Void, Void, String> {


        /**
         * Reads the whole response line by line, joining the lines with newlines and trimming the
         * last one. Any exception, including a failed connection or an HTTP error status raised by
         * getInputStream, yields the marker string "error".
         */
        protected String fetchFavorites(Void... params) {


            String responseStr = "";
            try {

                String url = AppUrls.apiUrl + "/api/get_favorite";
                URL obj = new URL(url);

                HttpURLConnection con = (HttpURLConnection) obj.openConnection();


                StringBuilder response = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine + "\n");
                }
                in.close();
                con.disconnect();

                responseStr = response.toString().trim();


            } catch (Exception e) {
                responseStr = "error";
            }

            return responseStr;
        }

        /**
         * super.onPostExecute is the empty AsyncTask default, so all the work happens here. A new
         * category opens each time parent_id differs from the previous item's, starting from 0, so
         * a run 5,5,9 gives two categories. Items with parent_id 0 at the start open no category
         * and end up in no group.
         */
        protected void parseFavorites(String result) {
            super.onPostExecute(result);

            ArrayList<Category> cList = new ArrayList<Category>();
            ArrayList<VodItem> iList = new ArrayList<VodItem>();


            // On "error" no groups are added, and refreshList still runs, leaving the list as it
            // was.
            if (!result.equals("error")) {
                int parent_id = 0;
                try {
                    JSONArray itemArray;

                    // Getting JSON Array node
                    itemArray = new JSONArray(result);


                    // looping through all items
                    for (int i = 0; i < itemArray.length(); i++) {


                        JSONObject item = itemArray.getJSONObject(i);


                        // a new category starts whenever the parent id changes
                        if (item.getInt("parent_id") != parent_id) {

                            Category c = new Category();

                            // The category id holds the parent_id as text; the grouping loop
                            // below matches items by comparing this id with each item's pid.
                            c.setId(item.getString("parent_id"));
                            c.setName(item.getString("menu_title"));
                            cList.add(c);
                            parent_id = item.getInt("parent_id");

                        }
                        VodItem vodItem = new VodItem();

                        // Each field is set only when its key is present; an absent key leaves
                        // that setter uncalled.
                        if (item.has("uid")) {
                            vodItem.setId(item.getInt("uid"));
                        }
                        if (item.has("parent_id")) {
                            vodItem.setPid(item.getInt("parent_id"));
                        }
                        if (item.has("title")) {
                            vodItem.setTitle(item.getString("title"));
                        }
                        if (item.has("description")) {
                            vodItem.setDescription(item.getString("description"));
                        }
                        if (item.has("poster_url")) {
                            vodItem.setPosterUrl(item.getString("poster_url"));

                        }
                        if (item.has("length")) {
                            vodItem.setLength(item.getString("length"));
                        }
                        if (item.has("actor1")) {
                            vodItem.setActor(item.getString("actor1"));
                        }
                        if (item.has("actor2")) {
                            vodItem.setSubs(item.getString("actor2"));
                        }
                        if (item.has("stream_url")) {
                            vodItem.setStreamUrl(item.getString("stream_url"));
                        }
                        if (item.has("title_url")) {
                            vodItem.setSubtitleUrl(item.getString("title_url"));
                        }


                        if (item.has("director")) {
                            vodItem.setDirector(item.getString("director"));
                        }
                        if (item.has("release_date")) {
                            vodItem.setReleaseDate(item.getString("release_date"));
                        }
                        if (item.has("rating")) {
                            vodItem.setRating(item.getString("rating"));
                        }
                        if (item.has("star_rating")) {
                            vodItem.setStarRating(item.getString("star_rating"));
                        }

                        // Genres are joined with a space, so "Drama" and "Crime" give "Drama
                        // Crime"; with only genre2 present the result starts with a space.
                        String genre = "";
                        if (item.has("genre1")) {
                            genre = item.getString("genre1");
                        }
                        if (item.has("genre2")) {
                            genre += " " + item.getString("genre2");
                        }


                        vodItem.setGenre(genre);

                        iList.add(vodItem);
                    }


                } catch (Exception e) {

                }

                // If parsing stopped partway, the categories and items read before the failure are
                // still grouped here. Each category collects every item whose pid matches its id
                // as a string, so a parent_id that recurs after a different one creates a second
                // category that collects the same items.
                for (int i = 0; i < cList.size(); i++) {
                    Category c = cList.get(i);
                    ArrayList<VodItem> items = new ArrayList<VodItem>();

                    for (int k = 0; k < iList.size(); k++) {

                        VodItem item = iList.get(k);
                        if (c.getId().equals(String.valueOf(item.getPid()))) {

                            items.add(item);
                        }

                    }
                    c.setItems(items);


                    groups.add(c);
                }

            }

            // call adapter methods to
            // refresh ui list
            refreshList();

        }


        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Void... params) {
            return fetchFavorites(params);
        }


        /**
         * Once the task is cancelled, onPostExecute is skipped, so groups stays unchanged.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }


        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, where changing groups and the adapter is allowed.
            parseFavorites(result);
        }

    }
}
