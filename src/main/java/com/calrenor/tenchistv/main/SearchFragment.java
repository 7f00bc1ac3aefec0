/*
 * Runs a key-driven search screen with three focus areas: a text input, a list of past queries,
 * and a four-column grid of results, with focusArea naming the active area. Key handlers move
 * historyIndex or itemIndex, and showCurrentHistory and showCurrentItem clamp and display them. A
 * search resets paging and calls search(), which starts a SearchTask to fetch one page from the
 * server, parse it into VodItems and append them to itemList; onPageLoaded then refreshes the
 * grid. Opening a result saves the list, cursor and page into numbered AppState slots, and
 * onCreateView restores them through loadState, so the grid comes back where it was left.
 */
package com.calrenor.tenchistv.main;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.endless.scroll.recycler.listener.EndlessScrollListener;
import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.AppUrls;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.adapter.HistoryAdapter;
import com.calrenor.tenchistv.adapter.VideoGridAdapter;
import com.calrenor.tenchistv.database.HistoryDao;
import com.calrenor.tenchistv.util.AppInfo;
import com.calrenor.tenchistv.model.VodItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements View.OnKeyListener {
    /**
     * Shared singleton that carries menuId, level and the saved slots between this screen and the
     * ones it opens or returns to.
     */
    AppState appState = AppState.getInstance();
    private View rootView;
    private TextView versionTextView = null;

    /**
     * 0 is the search input, 1 the history list, 2 the result grid; onKey branches on this value,
     * while Android focus only switches between rootView and searchInput.
     */
    private int focusArea = 0;
    private EditText searchInput;
    /**
     * An empty query makes search() start no request.
     */
    private String searchQuery = "";
    private ArrayList<String> historyList = new ArrayList<>();
    private ListView historyListView;
    private HistoryAdapter historyAdapter = null;
    /**
     * Cursor in historyList, kept in range by showCurrentHistory.
     */
    private int historyIndex = 0;
    private ArrayList<VodItem> itemList = new ArrayList<>();
    private RecyclerView itemListView;
    private VideoGridAdapter itemAdapter;
    /**
     * Flat index into itemList; row is itemIndex / columnCount and column is itemIndex %
     * columnCount, so left and right step by 1 and up and down step by columnCount.
     */
    private int itemIndex = 0;
    private VodItem selectedItem;
    /**
     * columnCount is also the GridLayoutManager span, and rowCount sets cell height so two rows
     * fill the view; pageSize is both the limit sent per request and the page size given to the
     * endless scroll listener.
     */
    int columnCount = 4;
    int rowCount = 2;
    int pageSize = 12;
    private GridLayoutManager gridLayoutManager;
    /**
     * Zero-based page sent as the page parameter; it is incremented before each follow-up request
     * and reset to 0 by startNewSearch.
     */
    private int pageNumber = 0;
    private boolean canLoadMore = true;
    private boolean reachedEnd = false;
    /**
     * Argument of the latest search() call, read by onPageLoaded to decide whether the selection
     * moves onto the new items.
     */
    private boolean selectAfterLoad = false;
    private TextView noResultLabel;
    private String searchType = "";
    /**
     * Set in search() before execute, so a reply from any earlier task finds a different reference
     * here.
     */
    private SearchTask searchTask;

    /**
     * True after BUTTON_A forced the soft keyboard open, so BUTTON_B hides it first instead of
     * leaving the input.
     */
    private boolean keyboardVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the screen to landscape before the layout is inflated.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        rootView = inflater.inflate(R.layout.fragment_main_search, container, false);
        // The root view takes focus and the key listener, so onKey handles every key while the
        // input does not hold focus.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this);

        versionTextView = (TextView) rootView.findViewById(R.id.versionTextView);
        versionTextView.setText("v " + AppInfo.getVersionName(getActivity()));

        // menuId chooses the search_type sent to the server and which saved slot to restore. 1
        // uses slot 1, while 3 and 4 use slot 2, matching the slots openSelectedItem writes with
        // saveState. Other values restore nothing and send an empty type. This runs before the
        // layout listeners, so they see the restored itemList, itemIndex and pageNumber.
        switch (appState.menuId) {
            case 1:
                searchType = "all";
                loadState(1);
                break;
            case 3:
                searchType = "vod";
                loadState(2);
                break;
            case 4:
                searchType = "series";
                loadState(2);
                break;
            default:
                break;
        }

        searchInput = (EditText) rootView.findViewById(R.id.searchInput);

        // load the history
        HistoryDao historyDao = new HistoryDao(getActivity());
        // Empty stored entries are skipped, so positions in historyList match the rows the adapter
        // shows.
        for (int i = 0; i < historyDao.getHistory().size(); i++) {
            String s = historyDao.getHistory().get(i);
            if (!s.equals("")) {
                historyList.add(s);
            }
        }

        // Without restored results, focus starts in the input; otherwise focusArea keeps the value
        // restored by loadState.
        if (itemList.size() == 0) {
            // goto search input
            focusArea = 0;
            searchInput.requestFocus();
        }

        // handle the done action of the search input
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();

                    // on done
                    searchQuery = searchInput.getText().toString();
                    saveHistory(searchQuery);

                    startNewSearch();

                    switchFocus(searchInput, rootView);
                    return true;
                }
                return false;
            }
        });

        // handle keys in the search input
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled here; key-ups return false and pass on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // key down
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                        // from search input field to history list
                        if (historyList.size() > 0) {
                            switchFocus(searchInput, rootView);
                            focusArea = 1;
                            historyIndex = 0;
                            showCurrentHistory();
                        }
                    }

                    // Enter does the same as the IME Done action above.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        hideKeyboard();

                        // on done
                        searchQuery = searchInput.getText().toString();
                        saveHistory(searchQuery);

                        startNewSearch();

                        switchFocus(searchInput, rootView);
                        return true;
                    }

                    // Forces the soft keyboard open and records that it is shown.
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        keyboardVisible = true;
                        return true;
                    }

                    // Consumed in both cases, so BUTTON_B never reaches the root view's
                    // return-to-menu handling while the input has focus.
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        if (keyboardVisible) {
                            inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                            keyboardVisible = false;
                        }
                        else {
                            // in this case search fragment blocks the remote BUTTON_B
                            switchFocus(searchInput, rootView);
                        }
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_BACK) { // back
                        switchFocus(searchInput, rootView);
                        return true;
                    }

                    // Moves into the grid; showCurrentItem clamps the restored or current
                    // itemIndex, or asks for the next page if it lies past the loaded items.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                        // from search input to select the search items
                        focusArea = 2;
                        itemAdapter.setSelectionEnabled(true);
                        showCurrentItem();

                        switchFocus(searchInput, rootView);
                        return true;
                    }

                    // focusArea is left unchanged here, so onKey then acts on whatever area it
                    // already holds.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                        // from search input to the root view
                        switchFocus(searchInput, rootView);
                        return true;
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                        // from search input to the root view
                        switchFocus(searchInput, rootView);
                        return true;
                    }

                    // Consumes the key only when there is history; otherwise the listener returns
                    // false below.
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) && historyList.size() > 0) {
                        // from input to history list, only when it has entries
                        focusArea = 1;
                        historyAdapter.setHighlightEnabled(true);
                        showCurrentHistory();

                        switchFocus(searchInput, rootView);
                        return true;
                    }
                }
                return false;
            }
        });

        historyListView = (ListView) rootView.findViewById(R.id.historyListView);
        // The list has no size until it is laid out, so the adapter is built in a listener that
        // removes itself on first call and therefore runs once.
        historyListView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // width of the view
                        int width_view = historyListView.getWidth();
                        // height of the view
                        int height_view = historyListView.getHeight();

                        // compatibality with below build 16
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            historyListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            historyListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        historyAdapter = new HistoryAdapter(getContext());
                        // Each history row gets the full width and one fifteenth of the height; a
                        // 600 px tall list gives 40 px rows.
                        historyAdapter.setItemSize(width_view, height_view / 15);

                        // restore the cursor position
                        historyAdapter.setSelectedIndex(historyIndex);

                        // set last searches
                        historyAdapter.setItems(historyList);
                        historyListView.setAdapter(historyAdapter);

                        // if search list is empty
                        if (itemList.size() == 0) {
                            // disable highlighting in the history list
                            historyAdapter.setHighlightEnabled(false);
                        }
                    }
                }
        );

        // handle history selection
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                focusArea = 1;
                historyIndex = pos;

                // highlight this
                historyAdapter.setHighlightEnabled(true);
                showCurrentHistory();

                // startNewSearch then sets focusArea to 2, replacing the 1 set above, while the
                // history highlight stays on.
                searchQuery = historyList.get(pos);
                startNewSearch();
            }
        });

        itemListView = (RecyclerView) rootView.findViewById(R.id.itemListView);
        // Like the history list, the grid is set up once after layout, because cell size comes
        // from the measured view: 1280 by 720 gives 320 by 360 cells.
        itemListView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // width of the view
                        int width_view = itemListView.getWidth();
                        int itemWidth = width_view / columnCount;
                        // height of the view
                        int height_view = itemListView.getHeight();
                        int itemHeight = height_view / rowCount;

                        // compatibality with below build 16
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            itemListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            itemListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        // A tapped cell opens through the same path as a select key in the grid.
                        CategorySelectListener cateListener = new CategorySelectListener() {
                            @Override
                            public void onCategorySelected(VodItem video) {
                                selectedItem = video;
                                openSelectedItem();
                            }
                        };
                        itemAdapter = new VideoGridAdapter(getContext(), cateListener);
                        itemAdapter.setItemSize(itemWidth, itemHeight);
                        // itemList may already hold results restored by loadState, and itemIndex
                        // the restored cursor.
                        itemAdapter.setVideos(itemList);
                        itemAdapter.setSelectedIndex(itemIndex);

                        gridLayoutManager = new GridLayoutManager(getContext(), columnCount);
                        gridLayoutManager.scrollToPosition(itemIndex); // Keeping the position of the selected item.
                        itemListView.setHasFixedSize(true);
                        itemListView.setLayoutManager(gridLayoutManager);
                        itemListView.setAdapter(itemAdapter);
                        // Added after gridLayoutManager exists, since the listener is built with
                        // it.
                        itemListView.addOnScrollListener(createEndlessScrollListener()); // Adding the infinite scroll listener.

                        // start search if the item list is empty
                        if (itemList.size() == 0) {
                            search(true);
                        }
                    }
                }
        );

        noResultLabel = (TextView) rootView.findViewById(R.id.lbl_no_result);
        // Hidden until a first page comes back empty.
        noResultLabel.setVisibility(View.INVISIBLE);

        return rootView;
    }

    /**
     * Handles keys while the root view has focus: navigation acts on key down, while select, back
     * and BUTTON_B act on key up.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Key down
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                // left
                switch (focusArea) {
                    case 1: // history list
                        break;
                    case 2: // item list
                        // switch from item list to history list
                        if (itemIndex % columnCount == 0) {
                            itemAdapter.setSelectionEnabled(false);
                            showCurrentItem();

                            // Goes to the history list if it has entries, otherwise gives focus to
                            // the input; focusArea stays 2 in that case.
                            if (historyList.size() > 0) {
                                focusArea = 1;
                                historyAdapter.setHighlightEnabled(true);
                                showCurrentHistory();
                            } else {
                                switchFocus(rootView, searchInput);
                            }
                        } else {
                            itemAdapter.setSelectionEnabled(true);

                            itemIndex -= 1;
                            showCurrentItem();
                        }
                        break;
                    default:
                        break;
                }

                result = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                // right
                switch (focusArea) {
                    case 1: // history list
                        // disable highlighting in the history list
                        historyAdapter.setHighlightEnabled(false);
                        showCurrentHistory();

                        focusArea = 2;

                        break;
                    case 2: // items list
                        itemIndex += 1;
                        break;
                    default:
                        return true;
                }

                // Both cases end here: selection on, then showCurrentItem clamps the index or
                // requests the next page.
                itemAdapter.setSelectionEnabled(true);
                showCurrentItem();

                result = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // up
                switch (focusArea) {
                    // Up from the first history row leaves the list for the input.
                    case 1: // history list
                        if (historyIndex == 0) {
                            // disable highlighting in the history list
                            historyAdapter.setHighlightEnabled(false);
                            showCurrentHistory();

                            // switch focus to search input
                            switchFocus(rootView, searchInput);
                        } else {
                            // highlight this from the list
                            historyIndex -= 1;
                            showCurrentHistory();
                        }
                        break;
                    case 2: // item list
                        // Moving up from the first row gives a negative index that showCurrentItem
                        // clamps: index 2 becomes -2, then 0.
                        itemIndex -= columnCount;
                        itemAdapter.setSelectionEnabled(true);
                        showCurrentItem();
                        break;
                    default:
                        break;
                }

                result = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // down
                switch (focusArea) {
                    case 1: // history list
                        // Moving past the last history row is clamped back by showCurrentHistory.
                        historyIndex += 1;
                        historyAdapter.setHighlightEnabled(true);
                        showCurrentHistory();
                        break;
                    case 2: // item list
                        // Moving down past the loaded items makes showCurrentItem request the next
                        // page.
                        itemIndex += columnCount;
                        itemAdapter.setSelectionEnabled(true);
                        showCurrentItem();
                        break;
                    default:
                        break;
                }

                result = true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // Key up
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                // selection
                String query = "";
                switch (focusArea) {
                    // Unlike the Done and Enter paths of the input, this reads the text without
                    // saving it to history.
                    case 0: // search input
                        query = searchInput.getText().toString();
                        break;
                    case 1: // history list
                        // disable highlighting in the history list
                        historyAdapter.setHighlightEnabled(false);
                        showCurrentHistory();

                        // showCurrentHistory above has just clamped historyIndex before this
                        // lookup.
                        query = historyList.get(historyIndex);
                        break;
                    case 2: // item list
                        openSelectedItem();
                        return true;
                    default:
                        return true;
                }

                searchQuery = query;
                startNewSearch();

                result = true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                returnToMenu();

                result = true;
            }
        }

        return result;
    }

    /**
     * Clearing the source first means the target receives focus even if the source is its ancestor
     * or sibling.
     */
    private void switchFocus(View source, View target) {
        // clear focus from source and request focus for target
        source.clearFocus();
        target.requestFocus();
    }

    /**
     * Uses the focused view's window token; if nothing has focus, keyboardVisible is left as it
     * was.
     */
    private void hideKeyboard() {
        // hide virtual keyboard from search input
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            keyboardVisible = false;
        }
    }

    /**
     * Resets cursor, paging and the end flag and empties the list before fetching, so the new
     * query's first page is not appended to old results; search(true) then selects the first
     * result when it arrives.
     */
    private void startNewSearch() {
        itemAdapter.setSelectionEnabled(true);
        focusArea = 2;
        itemIndex = 0;
        pageNumber = 0;
        reachedEnd = false;
        itemList.clear();
        search(true);
    }

    /**
     * Each onLoadMore call from the scroll listener becomes at most one request: none while one is
     * running or after paging has ended, and search(false) leaves the selection alone.
     */
    private EndlessScrollListener createEndlessScrollListener() {
        return new EndlessScrollListener(pageSize, gridLayoutManager) {
            @Override
            public void onLoadMore(int totalItemCount) {
                if (canLoadMore && !reachedEnd) {
                    pageNumber++;
                    search(false);
                }
            }
        };
    }

    /**
     * Refreshes the grid and clears the in-flight flag so further pages may be requested.
     */
    private void onPageLoaded() {
        itemAdapter.notifyDataSetChanged();
        canLoadMore = true;
        // Only searches started with selectAfterLoad true move the selection after loading;
        // endless-scroll pages just refresh.
        if (selectAfterLoad) {
            showCurrentItem();
        }
    }

    private void showCurrentItem() {
        // A selection past the loaded items asks for the next page instead of clamping, but only
        // while paging has not ended and no request is running. Because selectAfterLoad is true,
        // onPageLoaded calls back here, so the move lands on the new items. With 12 items loaded,
        // moving down from index 10 gives 14, which loads page 1.
        if (itemIndex >= itemList.size() && !reachedEnd && canLoadMore) {
            pageNumber++;
            search(true);
            return;
        }
        else if (itemIndex >= itemList.size()) {
            itemIndex = itemList.size() - 1;
        }

        if (itemIndex < 0) {
            itemIndex = 0;
        }

        // With no results nothing is selected or scrolled.
        if (itemList.size() > 0) {
            selectedItem = itemList.get(itemIndex);
            gridLayoutManager.scrollToPosition(itemIndex);
            itemAdapter.setSelectedIndex(itemIndex);
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clamps into range before display; an empty list gives -1 and then 0.
     */
    private void showCurrentHistory() {
        if (historyIndex >= historyList.size()) {
            historyIndex = historyList.size() - 1;
        }
        if (historyIndex < 0) {
            historyIndex = 0;
        }

        historyAdapter.setSelectedIndex(historyIndex);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Only acts when there are results. It stores the query and focus area for loadState, saves
     * this screen into the slot that onCreateView restores for the same menuId, clears the next
     * slot, and opens the next screen.
     */
    private void openSelectedItem() {
        if (itemList.size() > 0) {
            appState.searchQuery = searchQuery;
            appState.searchFocus = focusArea;

            Fragment nextFragment = null;

            switch (appState.menuId) {
                case 1:
                    saveState(1);
                    resetState(2);

                    appState.level = 2;

                    // Items whose label reads "series", in any case, open a grid of their episodes
                    // or parts; other items open a detail screen, and seriesResult records which
                    // one was chosen.
                    if (selectedItem.getLabel().toLowerCase().equals("series")) {
                        appState.seriesResult = 1;
                        nextFragment = new MovieGridFragment();
                    } else {
                        appState.seriesResult = 0;
                        nextFragment = new DetailFragment();
                    }
                    break;
                case 3: // vod
                    saveState(2);
                    resetState(3);

                    appState.level = 3;

                    nextFragment = new DetailFragment();
                    break;
                case 4: // series
                    saveState(2);
                    resetState(3);

                    appState.level = 3;

                    nextFragment = new MovieGridFragment();
                    break;
            }

            // Replaces this fragment in the main frame, so it is rebuilt through onCreateView when
            // the user comes back.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(
                    R.id.mainFrameLayout,
                    nextFragment);

            fragmentTransaction.commit();
        }
    }

    /**
     * Picks the menu level to return to from menuId and replaces this screen with the main menu.
     */
    private void returnToMenu() {
        Fragment nextFragment = null;

        switch (appState.menuId) {
            case 1:
                // With menuId 1 both counters go back to 0; with 3 or 4, menuId is kept and
                // level becomes 1.
                appState.menuId = 0;
                appState.level = 0;
                nextFragment = new MainFragment();
                break;
            case 3: // vod
                appState.level = 1;
                nextFragment = new MainFragment();
                break;
            case 4: // series
                appState.level = 1;
                nextFragment = new MainFragment();
                break;
        }

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(
                R.id.mainFrameLayout,
                nextFragment);

        fragmentTransaction.commit();
    }

    /**
     * Empty queries are ignored. The query is stored through HistoryDao and appended to the shown
     * list, with no check for duplicates here.
     */
    private void saveHistory(String query) {
        if (query.equals("")) {
            return;
        }

        HistoryDao historyDao = new HistoryDao(getActivity());
        historyDao.addHistory(query);
        historyList.add(query);

        // Clamps historyIndex and redraws the list so the new entry appears.
        showCurrentHistory();
    }

    /**
     * Restores this screen from slot idx. Because itemList is assigned, the fragment then works on
     * the slot's list object itself, so results appended later land in that stored list.
     */
    private void loadState(int idx) {
        searchQuery = appState.searchQuery;
        focusArea = appState.searchFocus;
        selectedItem = appState.selectedItems[idx];
        itemList = appState.itemLists.get(idx);
        itemIndex = appState.selectedIndices[idx];
        pageNumber = appState.pageNumbers[idx];
    }

    /**
     * Stores references into slot idx, not copies, for loadState to take back.
     */
    private void saveState(int idx) {
        appState.selectedItems[idx] = selectedItem;
        appState.itemLists.set(idx, itemList);
        appState.selectedIndices[idx] = itemIndex;
        appState.pageNumbers[idx] = pageNumber;
    }

    /**
     * The list is cleared in place, so any holder of that same list object also sees it empty.
     */
    private void resetState(int idx) {
        appState.selectedItems[idx] = new VodItem();
        appState.itemLists.get(idx).clear();
        appState.selectedIndices[idx] = 0;
        appState.pageNumbers[idx] = 0;
    }

    /**
     * Stores selectAfterLoad before the query check, so it is updated even when no request starts.
     */
    private void search(boolean selectAfterLoad) {
        this.selectAfterLoad = selectAfterLoad;
        if (!searchQuery.equals("")) {
            // canLoadMore is the in-flight flag. It stays false until onPageLoaded, which stops
            // the endless scroll listener and showCurrentItem from starting a second request. An
            // empty query starts nothing and leaves the flag as it was.
            canLoadMore = false;
            searchTask = new SearchTask();
            searchTask.execute(searchQuery);
        }
    }

    /**
     * Fetches one page on a background thread and parses it on the UI thread in onPostExecute.
     */
    private class SearchTask extends AsyncTask<String, String, String> {
        String query = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            String result = "";
            query = args[0];

            try {
                String apiUrl = AppUrls.apiUrl + "/api/search";
                String parameterUrl = apiUrl + "?limit=" + String.valueOf(pageSize);
                parameterUrl += "&page=" + String.valueOf(pageNumber);
                // The query is URL-encoded as UTF-8, so "star wars" is sent as
                // search_str=star+wars.
                parameterUrl += "&search_str=" + URLEncoder.encode(query, "UTF-8");
                parameterUrl += "&search_type=" + searchType;

                // make Call to the url
                URL url = new URL(parameterUrl);
                // Any exception, including the one getInputStream throws when the server answers
                // with an error status, turns the result into "error".
                HttpURLConnection c = (HttpURLConnection) url.openConnection();

                // Receive response as inputStream
                StringBuilder total = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    total.append(line + "\n");
                }
                in.close();
                c.disconnect();
                // Lines are joined with newlines and the whole body trimmed before parsing.
                result = total.toString().trim();
            } catch (Exception e) {
                result = "error";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The reply of a search that a newer one has replaced is dropped.
            if (this != searchTask) {
                return;
            }

            if (!result.equals("error")) {
                // A failed request skips parsing. Items parsed before a JSON error stay in the
                // list, and the catch below ends paging.
                try {
                    // The body must be a top-level JSON array; each object becomes one VodItem,
                    // and any missing key leaves that setter uncalled.
                    JSONArray jsonArray = new JSONArray(result);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        VodItem item = new VodItem();

                        if (obj.has("uid")) {
                            item.setId(obj.getInt("uid"));
                        }
                        if (obj.has("parent_id")) {
                            item.setPid(obj.getInt("parent_id"));
                        }
                        if (obj.has("title")) {
                            item.setTitle(obj.getString("title"));
                        }
                        if (obj.has("description")) {
                            item.setDescription(obj.getString("description"));
                        }
                        if (obj.has("poster_url")) {
                            item.setPosterUrl(obj.getString("poster_url"));
                        }
                        if (obj.has("length")) {
                            item.setLength(obj.getString("length"));
                        }
                        if (obj.has("actor1")) {
                            item.setActor(obj.getString("actor1"));
                        }
                        if (obj.has("actor2")) {
                            item.setSubs(obj.getString("actor2"));
                        }
                        if (obj.has("stream_url")) {
                            item.setStreamUrl(obj.getString("stream_url"));
                        }
                        if (obj.has("title_url")) {
                            item.setSubtitleUrl(obj.getString("title_url"));
                        }
                        if (obj.has("director")) {
                            item.setDirector(obj.getString("director"));
                        }
                        if (obj.has("release_date")) {
                            item.setReleaseDate(obj.getString("release_date"));
                        }
                        if (obj.has("rating")) {
                            item.setRating(obj.getString("rating"));
                        }
                        if (obj.has("star_rating")) {
                            item.setStarRating(obj.getString("star_rating"));
                        }

                        // The two genres are joined with a space: "Drama" and "Comedy" give "Drama
                        // Comedy", while only genre2 gives " Comedy" with a leading space.
                        String genre = "";
                        if (obj.has("genre1")) {
                            genre = obj.getString("genre1");
                        }
                        if (obj.has("genre2")) {
                            genre += " " + obj.getString("genre2");
                        }
                        item.setGenre(genre);

                        // This label is what openSelectedItem checks to route series.
                        if (obj.has("tt")) {
                            item.setLabel(obj.getString("tt"));
                        }

                        itemList.add(item);
                    }

                    // An empty page marks the end, as a failed or malformed one does. After that,
                    // neither scrolling nor moving past the last item requests more until
                    // startNewSearch clears the flag.
                    if (jsonArray.length() == 0) {
                        reachedEnd = true;
                    }

                    // The no-result label shows only when the first page is empty; any non-empty
                    // page, or an empty later page, hides it.
                    if (jsonArray.length() == 0 && pageNumber == 0) {
                        noResultLabel.setVisibility(View.VISIBLE);
                    } else {
                        noResultLabel.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    reachedEnd = true;
                }
            } else {
                // A failed page ends paging like an empty one; appending would request it again.
                reachedEnd = true;
            }

            // Runs after an error reply and after bad JSON too, so canLoadMore always comes back to
            // true once the latest request ends.
            onPageLoaded();
        }

        /**
         * Nothing is reset on cancel, so canLoadMore stays false after a cancelled task.
         */
        @Override
        protected void onCancelled() {

        }
    }
}
