/*
 * Checks the film detail screen: the fields it shows, the buttons it offers, what pressing play
 * stores and reports, stepping to neighbouring films by key or swipe, and back. Films are reached
 * with openFilm. Saved positions are put into the VodSeek and OndemandSeek tables before the
 * screen opens, so the detail picks them up. AppState carries the selected item, its seek position
 * and the navigation level that the tests read back. The swipe helper feeds a short horizontal
 * drag straight into the screen's view.
 */
package com.calrenor.tenchistv.main;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.HostTest;
import com.calrenor.tenchistv.MainActivity;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.database.OndemandSeek;
import com.calrenor.tenchistv.database.OndemandSeekDao;
import com.calrenor.tenchistv.database.VodRecentDao;
import com.calrenor.tenchistv.database.VodSeek;
import com.calrenor.tenchistv.database.VodSeekDao;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import standin.Backend;
import standin.Host;

public class DetailFragmentTest extends HostTest {

    @Test
    public void theDetailShowsTheFilmAndPlayStoresItAsRecentThenOpensThePlayer() throws Exception {
        openFilm(2, 1);
        assertEquals("All Movies / Drama", text(R.id.categoryTextView));
        assertEquals("The Long Road", text(R.id.itemTitleTextView));
        assertEquals("PG-13", text(R.id.itemRatingTextView));
        assertEquals(4.0f, ((RatingBar) screen().getView().findViewById(R.id.itemStarRating)).getRating(), 0f);
        // The length is shown as hours and minutes, and a whole hour drops the minutes, as the
        // Cooking Hour test shows.
        assertEquals("1h 30m", text(R.id.itemLengthTextView));
        assertEquals("2019-04-12", text(R.id.itemDateTextView));
        assertEquals("Two brothers cross the country.", text(R.id.itemDescriptionTextView));
        assertEquals("Mia Stone / Leo Hart / English / Drama Road", text(R.id.itemActorTextView) + " / "
                + text(R.id.itemDirectorTextView) + " / " + text(R.id.itemSubTitleTextView) + " / " + text(R.id.itemFeatureTextView));
        // When a director is present its label stays visible, and an empty director hides it.
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.directorLabel).getVisibility());
        assertEquals(List.of("Play"), detailButtons());

        // Enter on Play records the film as recent, reports usage and starts the player, so every
        // check below waits for the player activity first.
        press(KEYCODE_ENTER);
        assertTrue(host.until(() -> host.top() instanceof VideoActivity, Duration.ofSeconds(10)));
        // The recent film is read back under the key 331, the same pid the grid tests give a
        // recent item.
        assertEquals("The Long Road", new VodRecentDao(host.app).getRecent("331").get(0).getTitle());
        Map<String, String> usage = Backend.calls("/api/save_usage").get(0);
        // The usage status joins the ids on the way to the film and ends with the film id 101,
        // which is the id the next test stores a saved position under.
        assertEquals("7 3 31,311,101", usage.get("userid") + " " + usage.get("menu") + " " + usage.get("status"));
        // Opening the player raises the level to 5.
        assertEquals(5, AppState.getInstance().level);
    }

    @Test
    public void aSavedPositionOffersResumeOrRestartFromZeroAndCatchUpKeepsItUnderTheIdPlus10000() throws Exception {
        VodSeek film = new VodSeek();
        film.videoId = "101";
        film.seek = "65000";
        new VodSeekDao(host.app).insertSeek(film);
        OndemandSeek replay = new OndemandSeek();
        replay.videoId = "10801";
        replay.seek = "3000";
        new OndemandSeekDao(host.app).insertSeek(replay);

        openFilm(7, 0);
        assertEquals("Evening News", text(R.id.itemTitleTextView));
        assertEquals(List.of("Resume", "Restart"), detailButtons());
        // Evening News takes its position from the on-demand row 10801, so its seek is 3000.
        assertEquals("3000", AppState.getInstance().currentItem.getSeek());

        host.close();
        // A fresh host opens a second film, and the seek rows inserted at the start are still
        // read, so the stored data outlives the host.
        host = new Host();
        openFilm(2, 1);
        assertEquals(List.of("Resume", "Restart"), detailButtons());
        assertEquals("65000", AppState.getInstance().currentItem.getSeek());
        // Down from Resume reaches Restart, a second down stays there, up returns to Resume and
        // down ends on Restart; had the buttons wrapped, Resume would be selected and the seek
        // would stay 65000.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN);
        press(KEYCODE_ENTER);
        assertTrue(host.until(() -> host.top() instanceof VideoActivity, Duration.ofSeconds(10)));
        // Restart sets the seek to 0 before the player opens.
        assertEquals("0", AppState.getInstance().currentItem.getSeek());
    }

    @Test
    public void keysAndSwipesStepToTheNeighboursAndStopAtTheEnds() throws Exception {
        openFilm(2, 1);
        // Left on the first film stays put, right moves on, and right on the last film stays put.
        press(KEYCODE_DPAD_LEFT);
        assertEquals("The Long Road", text(R.id.itemTitleTextView));
        press(KEYCODE_DPAD_RIGHT);
        assertEquals("Quiet Harbour", text(R.id.itemTitleTextView));
        press(KEYCODE_DPAD_RIGHT);
        assertEquals("Quiet Harbour", text(R.id.itemTitleTextView));
        // A drag to the right shows the previous film, and a drag to the left shows the next one.
        swipe(300);
        assertEquals("The Long Road", text(R.id.itemTitleTextView));
        swipe(-300);
        assertEquals("Quiet Harbour", text(R.id.itemTitleTextView));
        go(MovieGridFragment.class, KEYCODE_BACK);
        // Level 3 is the grid, and it keeps index 1, the film the detail showed last.
        assertEquals(1, AppState.getInstance().selectedIndices[3]);
    }

    @Test
    public void anEmptyDirectorHidesItsLabelAndWholeHoursShowAlone() throws Exception {
        openFilm(6, 0);
        assertEquals("Cooking Hour", text(R.id.itemTitleTextView));
        assertEquals("1h", text(R.id.itemLengthTextView));
        assertEquals(3.0f, ((RatingBar) screen().getView().findViewById(R.id.itemStarRating)).getRating(), 0f);
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.actorLabel).getVisibility());
        assertEquals(View.GONE, screen().getView().findViewById(R.id.directorLabel).getVisibility());
        assertEquals(List.of("Play"), detailButtons());
    }

    @Test
    public void backOnTheDetailOfAMenuWithNoScreenToGoBackToKeepsTheDetail() throws Exception {
        // With menu id 22 set, starting the activity with flag_init 0 opens a detail screen
        // directly, with no earlier screen behind it.
        AppState.getInstance().menuId = 22;
        host.start(new Intent(host.app, MainActivity.class).putExtra("flag_init", "0"));
        press(KEYCODE_BACK);
        assertEquals(List.of("Play"), detailButtons());
    }

    /**
     * Sends down, a halfway move and up 20 ms apart at a fixed height from x 480, so a dx of 300
     * ends at 780. The 200 ms step lets the screen change before the next check.
     */
    void swipe(float dx) throws Exception {
        View view = screen().getView();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 480, 270, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 480 + dx / 2, 270, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 480 + dx, 270, 0));
        host.step(200);
    }
}
