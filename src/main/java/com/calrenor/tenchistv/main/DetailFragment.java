/*
 * Shows the detail screen for one video item taken from the shared app state, with Play or Resume
 * and Restart buttons, and starts playback. onCreateView picks the item from AppState by menu,
 * looks up any saved seek position to build the buttons, then binds the item's fields into the
 * layout. Keys and swipes move the button highlight, step to a neighbouring item in the current
 * list, activate a button, or go back. Stepping rewrites the selected slot and re-attaches the
 * fragment, so onCreateView runs again for the new item. Activating sets AppState.level, for some
 * menus saves a recent entry and reports usage on a background task, then opens VideoActivity.
 */
package com.calrenor.tenchistv.main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.AppUrls;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.adapter.SettingAdapter;
import com.calrenor.tenchistv.database.OndemandSeekDao;
import com.calrenor.tenchistv.database.SeriesSeekDao;
import com.calrenor.tenchistv.database.VodRecentDao;
import com.calrenor.tenchistv.database.VodSeekDao;
import com.calrenor.tenchistv.model.VodItem;
import com.calrenor.tenchistv.util.AppInfo;
import com.calrenor.tenchistv.util.OnSwipeTouchListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Implements View.OnKeyListener so the focused root view passes D-pad and gamepad keys to onKey.
 * Most state lives in the AppState singleton and is shared with the list, search and video
 * screens.
 */
public class DetailFragment extends Fragment implements View.OnKeyListener {
    /**
     * The shared singleton: menuId, level, seriesResult, fromSearch, selectedItems,
     * selectedIndices and itemLists are read here, and level, selectedItems, selectedIndices and
     * currentItem are written here.
     */
    AppState appState = AppState.getInstance();
    private TextView versionText = null;
    private View rootView;
    private ImageView thumbnailView;
    private TextView categoryText;
    private TextView titleText;
    private TextView ratingText;
    private RatingBar ratingBar;
    private TextView lengthText;
    private TextView dateText;
    private TextView descriptionText;
    private TextView actorText;
    private TextView subTitleText;
    private TextView directorText;
    private TextView featureText;
    private ListView buttonList;
    private TextView actorLabelView;
    private TextView directorLabelView;
    /**
     * Index of the highlighted button: 0 is Play or Resume, and 1 is Restart when two buttons
     * exist. It survives a detach and re-attach, so refreshButtonSelection clamps it against the
     * new button count.
     */
    private int selectedIndex = 0;
    /**
     * Holds either one label, "Play", or two, "Resume" and "Restart". It is cleared in
     * onCreateView because re-attaching keeps this instance, so labels would otherwise pile up on
     * each rebuild.
     */
    private ArrayList<String> buttonLabels = new ArrayList<String>();
    private SettingAdapter buttonAdapter = null;
    /**
     * Stays null for a menu that has no case in the onCreateView switch.
     */
    private VodItem currentItem = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the host activity to landscape before the layout is inflated.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        this.rootView = inflater.inflate(R.layout.fragment_main_content, container, false);

        // The root view is made focusable even in touch mode and takes focus, so hardware key
        // events reach onKey through the listener set next.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this);
        versionText = (TextView) rootView.findViewById(R.id.versionTextView);
        // Shows the app version name, for example "v 2.1", in the corner label.
        versionText.setText("v " + AppInfo.getVersionName(getActivity()));

        // Which selectedItems slot is on screen depends on the menu (menuId) and, for some menus, on
        // seriesResult or fromSearch. This mapping must match the one in saveSelectedItem. Menus with
        // no case here leave currentItem null, and the item fields then stay unbound.
        switch (appState.menuId) {
            case 1:
                currentItem = appState.seriesResult == 0 ? appState.selectedItems[1] : appState.selectedItems[3];
                break;
            case 2:
                currentItem = appState.selectedItems[2];
                break;
            case 3:
                currentItem = appState.fromSearch ? appState.selectedItems[2] : appState.selectedItems[3];
                break;
            case 4:
                currentItem = appState.fromSearch ? appState.selectedItems[4] : appState.selectedItems[5];
                break;
            case 5:
                currentItem = appState.selectedItems[3];
                break;
            case 7:
                currentItem = appState.selectedItems[1];
                break;
            case 8:
                currentItem = appState.selectedItems[2];
                break;
            case 9:
                currentItem = appState.selectedItems[3];
                break;
            case 12:
                // Menu 12 shows the favourite item, which is not held in any selectedItems slot.
                currentItem = appState.favoriteItem;
                break;
        }

        // This must run before the button list is built, because the seek lookups below read and
        // write appState.currentItem.
        appState.currentItem = currentItem;

        // Button list
        buttonLabels.clear();
        // Only these four menus keep resume positions. Each has a case above, and its
        // selectedItems slot must hold an item, because getId is called on it without a null
        // check.
        if (appState.menuId == 3 || appState.menuId == 4 || appState.menuId == 7 || appState.menuId == 8) {
            // The seek tables are keyed by the item id as a string.
            String vodId = String.valueOf(appState.currentItem.getId());
            if (appState.menuId == 3) {
                VodSeekDao vodSeekDao = new VodSeekDao(getActivity());
                // The entry at index 0 of the lookup is used as the resume position. It is stored
                // on the shared item so the video screen can read it.
                if (vodSeekDao.getSeeks(vodId).size() > 0) {
                    String latestSeek = vodSeekDao.getSeeks(vodId).get(0).seek;
                    appState.currentItem.setSeek(latestSeek);

                    buttonLabels.add("Resume");
                    buttonLabels.add("Restart");
                } else {
                    // A zero seek makes playback start from the beginning. It also overwrites any
                    // seek left on the same shared item object from an earlier visit.
                    appState.currentItem.setSeek("0");
                    buttonLabels.add("Play");
                }
            }

            if (appState.menuId == 4) {
                SeriesSeekDao seriesSeekDao = new SeriesSeekDao(getActivity());
                if (seriesSeekDao.getSeeks(vodId).size() > 0) {
                    String latestSeek = seriesSeekDao.getSeeks(vodId).get(0).seek;
                    appState.currentItem.setSeek(latestSeek);

                    buttonLabels.add("Resume");
                    buttonLabels.add("Restart");
                } else {
                    appState.currentItem.setSeek("0");
                    buttonLabels.add("Play");
                }
            }

            if (appState.menuId == 7) {
                OndemandSeekDao onDemandSeekDao = new OndemandSeekDao(getActivity());
                if (onDemandSeekDao.getSeeks(vodId).size() > 0) {
                    String latestSeek = onDemandSeekDao.getSeeks(vodId).get(0).seek;
                    appState.currentItem.setSeek(latestSeek);

                    buttonLabels.add("Resume");
                    buttonLabels.add("Restart");
                } else {
                    appState.currentItem.setSeek("0");
                    buttonLabels.add("Play");
                }
            }

            if (appState.menuId == 8) {
                // Menu 8 shares the on-demand seek table with menu 7, so its keys are offset by
                // 10000 to keep the two apart. For example, id 42 is looked up as "10042". The id
                // string must parse as an int.
                int otherId = Integer.parseInt(vodId) + 10000;
                String vodId2 = String.valueOf(otherId);
                OndemandSeekDao onDemandSeekDao = new OndemandSeekDao(getActivity());
                if (onDemandSeekDao.getSeeks(vodId2).size() > 0) {
                    String latestSeek = onDemandSeekDao.getSeeks(vodId2).get(0).seek;
                    appState.currentItem.setSeek(latestSeek);

                    buttonLabels.add("Resume");
                    buttonLabels.add("Restart");
                } else {
                    appState.currentItem.setSeek("0");
                    buttonLabels.add("Play");
                }
            }
        } else {
            buttonLabels.add("Play");
        }

        buttonList = (ListView) rootView.findViewById(R.id.btnListView);
        buttonAdapter = new SettingAdapter(getContext(), buttonLabels);
        // The adapter is not set yet. It needs the list's measured size, which only exists after
        // layout.
        final ViewTreeObserver observer = buttonList.getViewTreeObserver();
        // Runs after the first layout pass, when getWidth and getHeight return real sizes instead
        // of 0.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = buttonList.getWidth();
                int height = buttonList.getHeight();
                // The listener is removed on its first call, so later layout passes do not reset
                // the adapter. The removal method was renamed at Jelly Bean, which is why there
                // are two branches.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    buttonList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    buttonList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // Each row is one third of the list height. A 300 px tall list gives 100 px rows,
                // which leaves room for up to three buttons.
                buttonAdapter.setItemSize(width, height / 3);
                buttonList.setAdapter(buttonAdapter);
                // Applies the current highlight now that the adapter is attached.
                refreshButtonSelection();
            }
        });
        // A tap on a row both selects and activates it in one step.
        buttonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                activateSelection();
            }
        });

        // Item update
        bindItemViews();
        // Swipes share moveSelection with the keys: a left swipe goes to the next item and a right
        // swipe to the previous one.
        rootView.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public void onSwipeTop() {
                moveSelection("top");
            }

            @Override
            public void onSwipeRight() {
                moveSelection("right");
            }

            @Override
            public void onSwipeLeft() {
                moveSelection("left");
            }

            @Override
            public void onSwipeBottom() {
                moveSelection("bottom");
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Navigation acts on key press. Activation and back wait for the release below, so one
        // press triggers them only once.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Left sends "right", which steps to the previous item in the list, and right sends
            // "left", which steps to the next item. Swapping these strings would reverse the
            // direction of navigation.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                moveSelection("right");
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                moveSelection("left");
                return true;
            }
            // The index may step past either end here; refreshButtonSelection clamps it back.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                selectedIndex = selectedIndex - 1;
                refreshButtonSelection();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                selectedIndex = selectedIndex + 1;
                refreshButtonSelection();
                return true;
            }
        }
        // A press not handled above, including Enter and Back on press, is returned unhandled.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            activateSelection();
            return true;
        }
        // Back goes to the list or search screen for the current menu, not to the previous
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            goBack();
            return true;
        }

        return false;
    }

    /**
     * Fills the detail views from currentItem. The category path is set even when no item is
     * chosen, and every other view is skipped in that case.
     */
    private void bindItemViews() {
        categoryText = (TextView) rootView.findViewById(R.id.categoryTextView);
        updateCategoryText();
        if (currentItem == null) {
            return;
        }

        titleText = (TextView) rootView.findViewById(R.id.itemTitleTextView);
        titleText.setText(currentItem.getTitle());
        // Selecting the title lets a marquee-style TextView scroll a title too long to fit.
        titleText.setSelected(true);

        thumbnailView = (ImageView) rootView.findViewById(R.id.itemImageView);

        // getPosterUrl must not return null, because equals is called on it.
        final String url = currentItem.getPosterUrl();
        // With an empty URL, Glide fails at once and shows the placeholder set as the error image.
        if (url.equals(""))
            Glide.with(getContext()).load(currentItem.getPosterUrl()).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(thumbnailView);
        else {
            Glide.with(getContext()).load(currentItem.getPosterUrl()).placeholder(R.drawable.placeholder)
                    .listener(new RequestListener<String, GlideDrawable>() {

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                         boolean isFirstResource) {
                            // Failed loads are logged with their exception. Returning false from
                            // either callback leaves Glide's normal handling in place.
                            Log.e("TAG", "Error loading image", e);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model,
                                         Target<GlideDrawable> target,
                                         boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(thumbnailView);
        }

        ratingText = (TextView) rootView.findViewById(R.id.itemRatingTextView);
        ratingText.setText(currentItem.getRating());

        ratingBar = (RatingBar) rootView.findViewById(R.id.itemStarRating);
        // Run once now, and again from the listener each time the rating changes.
        updateRatingView();
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                updateRatingView();
            }
        });

        lengthText = (TextView) rootView.findViewById(R.id.itemLengthTextView);
        // The length is a count of seconds held as a string, and it must parse as an int. For
        // example, 5400 gives h = 1 and m = 30, shown as "1h 30m".
        String lengthString = currentItem.getLength();
        if (TextUtils.isEmpty(lengthString)) {
            lengthText.setText("");
        } else {
            if (!lengthString.equals("") && !lengthString.equals("null")) {
                String durationString = "";
                int length = Integer.parseInt(lengthString);
                int h = length / 3600;
                // Leftover seconds are dropped, and a length under 60 leaves the text empty. 2700
                // gives only the minutes part, " 45m", with a leading space.
                int m = (length % 3600) / 60;

                if (h > 0)
                    durationString = String.valueOf(h) + "h";
                if (m > 0)
                    durationString = durationString + " " + String.valueOf(m) + "m";

                lengthText.setText(durationString);
            }
        }

        dateText = (TextView) rootView.findViewById(R.id.itemDateTextView);
        dateText.setText(currentItem.getReleaseDate());

        descriptionText = (TextView) rootView.findViewById(R.id.itemDescriptionTextView);
        descriptionText.setText(currentItem.getDescription());

        actorLabelView = (TextView) rootView.findViewById(R.id.actorLabel);
        actorText = (TextView) rootView.findViewById(R.id.itemActorTextView);
        // The label is hidden when there is no actor. The text is still set, so the empty value
        // clears the field too.
        if (TextUtils.isEmpty(currentItem.getActor())) {
            actorLabelView.setVisibility(View.GONE);
        }
        actorText.setText(currentItem.getActor());

        subTitleText = (TextView) rootView.findViewById(R.id.itemSubTitleTextView);
        subTitleText.setText(currentItem.getSubs());

        directorLabelView = (TextView) rootView.findViewById(R.id.directorLabel);
        directorText = (TextView) rootView.findViewById(R.id.itemDirectorTextView);
        // The director label is hidden in the same way as the actor label when the value is empty.
        if (TextUtils.isEmpty(currentItem.getDirector())) {
            directorLabelView.setVisibility(View.GONE);
        }
        directorText.setText(currentItem.getDirector());

        featureText = (TextView) rootView.findViewById(R.id.itemFeatureTextView);
        featureText.setText(currentItem.getGenre());
    }

    /**
     * Stores a newly chosen item in the slot onCreateView reads for the current menu, then
     * rebuilds the view. Menu 12 has no case, and moveSelection returns before calling this for
     * it.
     */
    private void saveSelectedItem(VodItem item) {
        switch (appState.menuId) {
            case 1:
                if (appState.seriesResult == 0)
                    appState.selectedItems[1] = item;
                else
                    appState.selectedItems[3] = item;
                break;
            case 2:
                appState.selectedItems[2] = item;
                break;
            case 3:
                if (appState.fromSearch)
                    appState.selectedItems[2] = item;
                else
                    appState.selectedItems[3] = item;
                break;
            case 4:
                if (appState.fromSearch)
                    appState.selectedItems[4] = item;
                else
                    appState.selectedItems[5] = item;
                break;
            case 5:
                appState.selectedItems[3] = item;
                break;
            case 7:
                appState.selectedItems[1] = item;
                break;
            case 8:
                appState.selectedItems[2] = item;
                break;
            case 9:
                appState.selectedItems[3] = item;
                break;
        }
        // Re-attach this fragment so it is rebuilt for the new item
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    /**
     * Shows the star rating as stars, on a scale where 100 equals five stars.
     */
    private void updateRatingView() {
        String ratingString = currentItem.getStarRating();
        if (TextUtils.isEmpty(ratingString)) {
            // An empty rating hides the bar entirely. A "null" string leaves the bar visible at
            // whatever rating it already had.
            ratingBar.setVisibility(View.GONE);
        } else {
            if (!ratingString.equals("") && !ratingString.equals("null")) {
                // The string must be a whole number, because decimals fail in parseInt. Dividing
                // by 20 maps 0 to 100 onto 0 to 5 stars, so "70" becomes 3.5.
                float rating = Float.parseFloat(String.valueOf(Integer.parseInt(ratingString))) / (float) (20);
                ratingBar.setRating(rating);
            }
        }

        // The progress drawable is cast to a LayerDrawable and layer 2 is tinted yellow. This
        // requires the bar's drawable to have at least three layers.
        LayerDrawable drawable = (LayerDrawable) ratingBar.getProgressDrawable();
        drawable.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Builds the category path from the titles of the levels above the item, joined by " / ". For
     * example, menu 4 outside search shows the titles in slots 2, 3 and 4. Menu 1 shows an empty
     * path.
     */
    private void updateCategoryText() {
        String labelText = "";
        switch (appState.menuId) {
            case 1:
                break;
            case 2:
                // Every slot read in this switch must hold an item, because getTitle is called on
                // each one without a check.
                labelText = appState.selectedItems[1].getTitle();
                break;
            case 3:
                // When fromSearch is set, menu 3 shows no category path.
                if (appState.fromSearch)
                    break;

                labelText = appState.selectedItems[1].getTitle() + " / ";
                labelText += appState.selectedItems[2].getTitle();
                break;
            case 4:
                if (appState.fromSearch)
                    labelText = appState.selectedItems[2].getTitle() + " / " + appState.selectedItems[3].getTitle();
                else
                    labelText = appState.selectedItems[2].getTitle() + " / " + appState.selectedItems[3].getTitle()
                            + " / " + appState.selectedItems[4].getTitle();
                break;
            case 5:
                labelText = appState.selectedItems[1].getTitle() + " / " + appState.selectedItems[2].getTitle();
                break;
            case 7:
                labelText = appState.selectedItems[0].getTitle();
                break;
            case 8:
                labelText = appState.selectedItems[1].getTitle();
                break;
            case 9:
                labelText = appState.selectedItems[1].getTitle() + " / " + appState.selectedItems[2].getTitle();
                break;
            case 12:
                labelText = appState.favoriteItem.getTitle();
                break;
        }
        categoryText.setText(labelText);
    }

    /**
     * Upper bound first, then lower, so that an empty button list ends at 0 rather than -1. With
     * one button, index 1 after a down press is clamped back to 0.
     */
    private void refreshButtonSelection() {
        if (selectedIndex >= buttonLabels.size())
            selectedIndex = buttonLabels.size() - 1;

        if (selectedIndex < 0)
            selectedIndex = 0;

        buttonAdapter.setSelectedIndex(selectedIndex);
        buttonAdapter.notifyDataSetChanged();
    }

    /**
     * Runs the highlighted button. Only index 1, Restart, clears the resume position. Play and
     * Resume keep the seek set in onCreateView.
     */
    private void activateSelection() {
        if (selectedIndex == 1) {
            appState.currentItem.setSeek("0");
        }

        // Before playback, level is moved to the level the video screen expects for this
        // menu. Menus 3 and 4 also record a recent-watch entry when not opened from a search.
        switch (appState.menuId) {
            case 1:
                if (appState.seriesResult == 0)
                    appState.level = 3;
                else
                    appState.level = 5;
                break;
            case 2:
                appState.level = 4;

                break;
            case 3:
                if (appState.fromSearch)
                    appState.level = 4;
                else {
                    VodRecentDao vodRecentDao = new VodRecentDao(getActivity());
                    VodItem saveItem = currentItem;
                    // The pid packs the menu and the first-level id together. For example, menu 3
                    // with items[1] id 12 gives 312. saveItem is the same object as currentItem,
                    // not a copy, so setPid also changes the item held in the app state.
                    saveItem.setPid(appState.menuId * 100 + appState.selectedItems[1].getId());
                    vodRecentDao.insertRecent(saveItem);

                    appState.level = 5;
                }
                break;
            case 4:
                if (appState.fromSearch)
                    appState.level = 6;
                else {
                    VodRecentDao vodRecentDao = new VodRecentDao(getActivity());
                    VodItem saveItem = appState.selectedItems[3];
                    // In menu 4 the recent entry is appState.selectedItems[3], not the episode on screen.
                    // The pid is again menu * 100 + items[1] id, for example 4 * 100 + 7 = 407.
                    // The shared item is changed in place.
                    saveItem.setPid(appState.menuId * 100 + appState.selectedItems[1].getId());
                    vodRecentDao.insertRecent(saveItem);

                    appState.level = 7;
                }
                break;
            case 5:
                appState.level = 5;
                break;
            case 7:
                appState.level = 3;
                break;
            case 8:
                appState.level = 4;
                break;
            case 9:
                appState.level = 5;
                break;
            default:
                break;
        }

        // These menus report usage to the server before playback starts. Menu 22 has no level case
        // above, so level stays unchanged for it. Menus 1 and 12 go straight to the video screen.
        if (appState.menuId == 22 || appState.menuId == 3 || appState.menuId == 4 || appState.menuId == 5
                || appState.menuId == 7 || appState.menuId == 8 || appState.menuId == 2 || appState.menuId == 9) {
            new UsageSaveTask().execute();
        } else {
            launchVideoActivity();
        }
    }

    /**
     * Opens the video screen and finishes the host activity, so that activity is not kept beneath
     * the video screen.
     */
    private void launchVideoActivity() {
        Intent i;
        i = new Intent(getActivity(), VideoActivity.class);
        getActivity().startActivity(i);
        getActivity().finish();
    }

    /**
     * Builds the status value sent with the usage report as three comma-separated ids from
     * selectedItems. Menus with fewer levels pad the front with 0, so menu 7 with item id 15 gives
     * "0,0,15". A menu with no case gives "".
     */
    private String buildUsageStatus() {
        switch (appState.menuId) {
            case 2:
                return "0," + appState.selectedItems[1].getId() + "," + appState.selectedItems[2].getId();
            case 3:
                return appState.selectedItems[1].getId() + "," + appState.selectedItems[2].getId() + "," + appState.selectedItems[3].getId();
            case 4:
                return appState.selectedItems[1].getId() + "," + appState.selectedItems[2].getId() + "," + appState.selectedItems[3].getId();
            case 5:
                return appState.selectedItems[1].getId() + "," + appState.selectedItems[2].getId() + "," + appState.selectedItems[3].getId();
            case 7:
                return "0,0," + appState.selectedItems[1].getId();
            case 8:
                return "0," + appState.selectedItems[1].getId() + "," + appState.selectedItems[2].getId();
            case 9:
                return appState.selectedItems[1].getId() + "," + appState.selectedItems[2].getId() + "," + appState.selectedItems[3].getId();
        }

        return "";
    }

    private void goBack() {
        // Stays null for a menu with no case below.
        Fragment newFragment = null;
        // Back also resets level to the list level shown by the target screen, so that list
        // opens at the right depth.
        switch (appState.menuId) {
            case 1:
                if (appState.seriesResult == 0) {
                    appState.level = 1;
                    newFragment = new SearchFragment();
                } else {
                    appState.level = 3;
                    newFragment = new MovieGridFragment();
                }
                break;
            case 2:
                appState.level = 2;
                newFragment = new MovieGridFragment();
                break;
            case 3:
                if (appState.fromSearch) {
                    appState.level = 2;
                    newFragment = new SearchFragment();
                } else {
                    appState.level = 3;
                    newFragment = new MovieGridFragment();
                }
                break;
            case 4:
                if (appState.fromSearch) {
                    appState.level = 4;
                    newFragment = new MovieGridFragment();
                } else {
                    appState.level = 5;
                    newFragment = new MovieGridFragment();
                }
                break;
            case 5:
                appState.level = 3;
                newFragment = new MovieGridFragment();
                break;
            case 7:
                appState.level = 1;
                newFragment = new MovieGridFragment();
                break;
            case 8:
                appState.level = 2;
                newFragment = new MovieGridFragment();

                break;
            case 9:
                appState.level = 3;
                newFragment = new MovieGridFragment();
                break;
            case 12:
                newFragment = new FavoriteFragment();
                break;
        }
        // A menu with no case above has no screen to go back to, so back leaves this one shown.
        if (newFragment == null)
            return;

        // The new screen replaces the contents of mainFrameLayout. The transaction is not added to
        // the back stack.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.mainFrameLayout, newFragment);
        transaction.commit();
    }

    // "left" moves to the next item of the current list, "right" to the previous one
    private void moveSelection(String direction) {
        // Menu 12 shows appState.favoriteItem, which is not part of any item list, so there is
        // nothing to step through.
        if (appState.menuId == 12)
            return;
        ArrayList<VodItem> items = new ArrayList<VodItem>();
        // level is 1-based and selects the list level. It must be at least 1 and within
        // itemLists, selectedIndices and items, or the lookups go out of range.
        int index = appState.level - 1;
        items = appState.itemLists.get(index);
        // The stored index of the shown item within the list at this level.
        int position = appState.selectedIndices[index];
        if (direction.equals("left")) {
            // Stepping stops at the last item and does not wrap around. Stepping back below stops
            // at the first item in the same way.
            if (position < items.size() - 1) {
                position += 1;
                appState.selectedItems[index] = items.get(position);
                appState.selectedIndices[index] = (position);
                // The new item is also written into the menu-specific selectedItems slot, and the fragment
                // is rebuilt. Without this, the view would keep showing the old item.
                saveSelectedItem(items.get(position));
            }
        }

        if (direction.equals("right")) {
            if (position > 0) {
                position -= 1;
                // The level's own slot and index are updated before saveSelectedItem rebuilds the
                // view, so the list screen also sees the new position.
                appState.selectedItems[index] = items.get(position);
                appState.selectedIndices[index] = (position);
                saveSelectedItem(items.get(position));
            }
        }
    }

    // Reports the played item to the server, then starts playback
    private class UsageSaveTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread, so the network request does not block the screen.
         */
        @Override
        protected String doInBackground(Void... params) {
            return sendUsageRequest();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread, where starting an activity is allowed.
            finishSave(result);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Sends a GET request with the user id, menu and status as query parameters, for example
         * menu=7&status=0,0,15, and returns the trimmed response body. Any exception, including
         * one from buildUsageStatus, is turned into the string "error".
         */
        protected String sendUsageRequest(Void... params) {
            try {
                String url = AppUrls.apiUrl + "/api/save_usage";

                url += "?userid=" + appState.account.getUserId();
                url += "&menu=" + appState.menuId;
                url += "&status=" + buildUsageStatus();

                URL u = new URL(url);
                HttpURLConnection con = (HttpURLConnection) u.openConnection();

                StringBuilder sb = new StringBuilder();
                try {
                    // Reads the whole response body line by line. Each line gets a newline added,
                    // and the trailing one is removed by the trim below.
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                } finally {
                    // The connection is released even if reading the response throws.
                    con.disconnect();
                }

                return sb.toString().trim();
            } catch (Exception e) {
                return "error";
            }
        }

        /**
         * The result is not inspected here, so playback starts whether or not the report
         * succeeded.
         */
        protected void finishSave(String result) {
            launchVideoActivity();
        }
    }
}
