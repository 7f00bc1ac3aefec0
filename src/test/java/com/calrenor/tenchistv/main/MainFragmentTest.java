/*
 * Drives the main menu and its sub-menus by key and by tap, checking descriptions, AppState's menu
 * id and level, and the requests the Backend records. menu returns the view of the MainFragment on
 * screen. open moves the highlight and presses enter, then waits for a new view that either lists
 * entries or shows a message in txt_not_authenticated. The live-menu tests cover the stream
 * password refresh and the three messages shown when nothing can be listed. The last test covers a
 * sub-menu whose load failed.
 */
package com.calrenor.tenchistv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.HostTest;
import com.calrenor.tenchistv.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import standin.Backend;

public class MainFragmentTest extends HostTest {

    View menu() {
        return shown(MainFragment.class).getView();
    }

    /** Opens entry n of the list on screen by key, until the next screen's list has loaded. */
    void open(int n) throws Exception {
        for (int i = 0; i < n; i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        View before = menu();
        press(KeyEvent.KEYCODE_ENTER);
        // The view must be a new one, so the wait does not end on the menu just left; an empty
        // list also ends it once the not-authenticated text is set.
        assertTrue(host.until(() -> shown(MainFragment.class) != null && menu() != before
                && (listed(menu(), R.id.itemListView) > 0 || !text(R.id.txt_not_authenticated).isEmpty()),
                Duration.ofSeconds(10)));
    }

    @Test
    public void theMainMenuPagesAndMovesAndBackEndsTheApp() throws Exception {
        signIn();
        // The signed-in top menu has twelve entries.
        assertTrue(host.until(() -> listed(menu(), R.id.itemListView) == 12, Duration.ofSeconds(5)));
        assertEquals("v 1.0", text(R.id.versionTextView));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Channels as they air", text(R.id.descriptionTextView));
        // Twelve rights from entry 1 would reach entry 13, but the highlight stops at entry 11,
        // the favourites.
        for (int i = 0; i < 12; i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Your favourites", text(R.id.descriptionTextView));
        // Thirteen lefts from entry 11 stop at entry 0.
        for (int i = 0; i < 13; i++) press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Find films and series", text(R.id.descriptionTextView));

        // Back on the top menu finishes the activity with exit status 0.
        assertEquals(Integer.valueOf(0), exitStatus(() -> press(KeyEvent.KEYCODE_BACK)));
        assertTrue(host.top().isFinishing());
        assertEquals(0, AppState.getInstance().menuId);
    }

    @Test
    public void onlyTheTopMenuOfCubeModelsSendsADeviceName() throws Exception {
        // The device model is set before sign-in, so the first category request already sees it.
        ShadowBuild.setModel("AFTR");
        signIn();
        open(2);
        List<Map<String, String>> calls = Backend.calls("/api/get/category");
        // The top-menu request, menu 0, carries the device name, while the sub-menu request for
        // position 2, menu 3, sends it empty.
        assertEquals("Cube", calls.get(0).get("device"));
        assertEquals("0", calls.get(0).get("menu"));
        assertEquals("3", calls.get(calls.size() - 1).get("menu"));
        assertEquals("", calls.get(calls.size() - 1).get("device"));
    }

    @Test
    public void aTappedEntryOpensItsSubMenuAndBackReturnsToThatEntry() throws Exception {
        signIn();
        View before = menu();
        ((RecyclerView) before.findViewById(R.id.itemListView)).findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(host.until(() -> menu() != before && listed(menu(), R.id.itemListView) == 2, Duration.ofSeconds(10)));
        // Tapping position 2 opens menu 3, one past the position.
        assertEquals(3, AppState.getInstance().menuId);
        assertEquals("All Movies, Search", titles());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Search films", text(R.id.descriptionTextView));

        press(KeyEvent.KEYCODE_BACK);
        // Back waits for level 0 and the full twelve entries.
        assertTrue(host.until(() -> AppState.getInstance().level == 0 && listed(menu(), R.id.itemListView) == 12, Duration.ofSeconds(10)));
        assertEquals(0, AppState.getInstance().menuId);
        // One right lands on entry 3, so the highlight came back on entry 2.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Series by season and episode", text(R.id.descriptionTextView));
    }

    @Test
    public void liveMenusRefreshTheStreamPasswordThenListTheirType() throws Exception {
        signIn();
        open(1);
        // Opening the live entry replaces the account's stream password with the one the Backend
        // returns.
        assertEquals("live7788", AppState.getInstance().account.getPassword());
        assertEquals("News, Music", titles());
        press(KeyEvent.KEYCODE_BACK);
        host.until(() -> AppState.getInstance().level == 0, Duration.ofSeconds(5));
        open(3); // from Live TV, where the top menu was left
        assertEquals("Football", titles());
    }

    @Test
    public void liveMenusSayWhyNothingIsListed() throws Exception {
        // Only the live category request fails.
        backendData("site|", "fail|call=/api/get/x_live_category\nsite|");
        signIn();
        open(1);
        assertEquals("Stream url loading failed.", text(R.id.txt_not_authenticated));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.step(1000);
        // A move does not clear the message, and the arrow bar stays hidden.
        assertEquals("Stream url loading failed.", text(R.id.txt_not_authenticated));
        assertEquals(View.GONE, menu().findViewById(R.id.layout_arrow_bar).getVisibility());

        press(KeyEvent.KEYCODE_BACK);
        host.until(() -> AppState.getInstance().level == 0, Duration.ofSeconds(5));
        // A password the Backend does not accept gives the not-authorized message, and open(0)
        // reopens entry 1, where the top menu was left.
        AppState.getInstance().account.setPassword("changed");
        open(0);
        assertEquals("Not authorized for streaming.", text(R.id.txt_not_authenticated));

        host.close();
        host = new standin.Host();
        // A second account, one with no stream password, gets a third message.
        signIn("ben@tenchis.example", "ben123");
        open(1);
        assertEquals("No password is set for streaming.", text(R.id.txt_not_authenticated));
    }

    @Test
    public void aMenuWhoseLoadFailedIgnoresEnterAndLoadsOnTheNextMove() throws Exception {
        signIn();
        // The category request starts failing after sign-in, so the top menu has loaded and only
        // the sub-menu load fails.
        backendData("site|", "fail|call=/api/get/category\nsite|");
        for (int i = 0; i < 2; i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(() -> AppState.getInstance().level == 1 && !text(R.id.txt_not_authenticated).isEmpty(), Duration.ofSeconds(10)));
        View failed = menu();
        press(KeyEvent.KEYCODE_ENTER);
        // Enter on the failed sub-menu opens nothing, and the same view stays.
        assertTrue(menu() == failed);

        Backend.stop();
        Backend.start();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // After the restart, a move reloads the sub-menu into the same view and the move is
        // applied too, leaving the highlight on Search.
        assertTrue(host.until(() -> listed(failed, R.id.itemListView) == 2, Duration.ofSeconds(10)));
        assertEquals("Search films", text(R.id.descriptionTextView));
    }
}
