/*
 * Runs the search screen through remote keys, typed text and taps, and checks what it asks the
 * backend for, what it lists and what it keeps in the query history. Each test opens a menu entry
 * with openEntry, types and confirms a query with search, then waits for an exact row count with
 * results before pressing the next keys. The history is read and seeded through a HistoryDao on
 * the same app, so the screen and the test share that store. AppState is read after going back to
 * check that the menu and level return to the top.
 */
package com.calrenor.tenchistv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.database.HistoryDao;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import standin.Backend;

public class SearchFragmentTest extends MenuScreenTest {

    /** Types the query into the search input, which holds the focus, and confirms it with enter. */
    void search(View screen, String query) throws Exception {
        EditText input = (EditText) screen.findViewById(R.id.searchInput);
        // The focus check matters because the confirming enter is sent as a key press, not called
        // on the input, so it only reaches the input if the input holds the focus.
        assertTrue(input.hasFocus());
        input.setText(query);
        press(KeyEvent.KEYCODE_ENTER);
    }

    /**
     * Waits up to 10 s for the result list to hold exactly count rows, then lets 200 ms more pass
     * so that the screen's reaction to the new rows runs before the next key.
     */
    void results(View screen, int count) throws Exception {
        assertTrue(host.until(() -> listed(screen, R.id.itemListView) == count, Duration.ofSeconds(10)));
        host.step(200);
    }

    String detailTitle() throws Exception {
        return text(showing(DetailFragment.class), R.id.itemTitleTextView);
    }

    @Test
    public void aConfirmedQueryIsStoredAndSearchedAndAResultOpensTheDetail() throws Exception {
        View screen = openEntry(0, SearchFragment.class);
        // The usage report for entry 0 carries menu "1", so the reported menu is one more than the
        // entry index.
        assertEquals("1", Backend.calls("/api/save_usage").get(0).get("menu"));
        search(screen, "long");
        results(screen, 1);
        // The query is in the history only after it was confirmed, and it is stored once.
        assertEquals(Arrays.asList("long"), new HistoryDao(host.app).getHistory());
        // Enter now acts on the first result, which holds the focus after the list loads.
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals("The Long Road", detailTitle());
        press(KeyEvent.KEYCODE_BACK);
        // Coming back from the detail keeps the earlier result rows instead of searching again.
        results(showing(SearchFragment.class), 1);
        press(KeyEvent.KEYCODE_BACK);
        showing(MainFragment.class);
        // A sum of 0 is expected here, as at the top menu after the second back.
        assertEquals(0, AppState.getInstance().menuId + AppState.getInstance().level);
    }

    @Test
    public void aSeriesResultOpensTheGridOfItsSeasons() throws Exception {
        View screen = openEntry(0, SearchFragment.class);
        search(screen, "t");
        results(screen, 4);
        // Three rights move from the first result to the fourth, the series.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        View grid = showing(MovieGridFragment.class);
        // The grid is titled with the series name and lists its 2 seasons.
        assertEquals("Night Watch", text(grid, R.id.categoryTextView));
        results(grid, 2);
        press(KeyEvent.KEYCODE_BACK);
        results(showing(SearchFragment.class), 4);
    }

    @Test
    public void theMovieAndSeriesMenusSearchOnlyTheirKind() throws Exception {
        // Entry 2 leads to a submenu on the main screen; its second row, picked by right and
        // enter, is the search.
        View subMenu = openEntry(2, MainFragment.class);
        assertTrue(host.until(() -> listed(subMenu, R.id.itemListView) == 2, Duration.ofSeconds(10)));
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        View screen = showing(SearchFragment.class);
        search(screen, "t");
        // The same "t" gives 3 rows here against 4 from the general search, because this search is
        // limited to films.
        results(screen, 3);
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        assertEquals("Quiet Harbour", detailTitle());
        press(KeyEvent.KEYCODE_BACK);
        results(showing(SearchFragment.class), 3);
        press(KeyEvent.KEYCODE_BACK);
        View back = showing(MainFragment.class);
        assertTrue(host.until(() -> listed(back, R.id.itemListView) == 2, Duration.ofSeconds(10)));
        // After back the submenu is still the current menu, menuId 3.
        assertEquals(3, AppState.getInstance().menuId);

        press(KeyEvent.KEYCODE_BACK);
        showing(MainFragment.class);
        // Right and enter on the main menu open the next entry's submenu, whose second row is
        // again a search.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        View series = showing(MainFragment.class);
        assertTrue(host.until(() -> listed(series, R.id.itemListView) == 2, Duration.ofSeconds(10)));
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        screen = showing(SearchFragment.class);
        search(screen, "t");
        // Here "t" matches only the series, which enter opens as a grid of seasons.
        results(screen, 1);
        press(KeyEvent.KEYCODE_ENTER);
        results(showing(MovieGridFragment.class), 2);
        // The list at the current level starts with the first season.
        assertEquals("Season 1", AppState.getInstance().itemLists.get(AppState.getInstance().level).get(0).getTitle());
    }

    @Test
    public void anEmptyQueryIsNeitherSentNorStoredAndTheNewestTenQueriesRunAgainByKeyOrTap() throws Exception {
        HistoryDao history = new HistoryDao(host.app);
        // Eleven queries are stored, oldest first, so "t" is the newest.
        for (String q : "oldest h2 h3 h4 h5 h6 h7 h8 keys o t".split(" ")) history.addHistory(q);
        View screen = openEntry(0, SearchFragment.class);
        ListView queries = (ListView) screen.findViewById(R.id.historyListView);
        // Only ten are offered, newest first: "t" at the top and "h2" at the bottom, without
        // "oldest".
        assertEquals(10, queries.getCount());
        assertEquals("t", queries.getAdapter().getItem(0));
        assertEquals("h2", queries.getAdapter().getItem(9));

        search(screen, "");
        host.step(1000);
        // No rows means the empty query was never sent.
        assertEquals(0, listed(screen, R.id.itemListView)); // the stand-in answers "" with every film
        // The no-result label also stays hidden, as no search took place.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.lbl_no_result).getVisibility());
        // Nothing is added for the empty query, and the store itself now holds only the newest
        // ten.
        assertEquals(Arrays.asList("t o keys h8 h7 h6 h5 h4 h3 h2".split(" ")), history.getHistory());

        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER); // "o"
        // "o" is run again and matches 3 films.
        results(screen, 3);
        // A tap on a history row runs that query too, here "t" with its 4 rows.
        queries.performItemClick(queries.getChildAt(0), 0, 0); // "t"
        results(screen, 4);
    }

    @Test
    public void resultsComeInPagesOfTwelveAndOnlyAnEmptyFirstPageSaysNoResult() throws Exception {
        StringBuilder films = new StringBuilder();
        // Adds 14 films, uids 1001 to 1014, all in menu 3 with titles "Road 1" to "Road 14".
        for (int i = 1; i <= 14; i++) films.append("movie|uid=").append(1000 + i).append("|parent_id=311|menu=3|depth=0|tt=vod|poster_url=|title=Road ").append(i).append('\n');
        // Puts the films just before that marker in the backend data and keeps the marker.
        backendData("# Requests with another menu", films + "# Requests with another menu");
        View screen = openEntry(0, SearchFragment.class);
        View noResult = screen.findViewById(R.id.lbl_no_result);
        search(screen, "zzz");
        // "zzz" matches nothing, so the first page comes back empty and the label shows.
        assertTrue(host.until(() -> noResult.getVisibility() == View.VISIBLE, Duration.ofSeconds(10)));
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP); // through the history up to the input

        search(screen, "road"); // 15 films: a page of 12, one of 3, then an empty one
        results(screen, 15);
        // Moving down through the rows reaches the end of the list, where the next page is asked
        // for.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        host.step(1000);
        // The empty page after the last one adds nothing and must not show the no-result label
        // over 15 rows.
        assertEquals(15, listed(screen, R.id.itemListView));
        assertEquals(View.INVISIBLE, noResult.getVisibility());
        press(KeyEvent.KEYCODE_ENTER);
        // The focused row after the downs is the film "Road 14".
        assertEquals("Road 14", detailTitle());
    }

    @Test
    public void downWithNoHistoryLeavesTheInputAndSelectDoesNotCrash() throws Exception {
        openEntry(0, SearchFragment.class);
        // Down has no history row to move to. The enter that follows must leave the search screen
        // running.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        assertTrue(shown(SearchFragment.class).isResumed());
    }

    @Test
    public void aFailedSearchIsNotSentAgainAndAgain() throws Exception {
        // The backend now fails every /api/search call.
        backendData("# Radio streams", "fail|call=/api/search\n# Radio streams");
        View screen = openEntry(0, SearchFragment.class);
        search(screen, "long");
        // The condition is never true, so this just lets the full 2 seconds pass for any repeated
        // request.
        host.until(() -> false, Duration.ofSeconds(2));
        // The private page counter, read by reflection, has not moved past 0 after the failed
        // request.
        assertEquals(0, field(shown(SearchFragment.class), "pageNumber"));
    }

    @Test
    public void aNewSearchDropsTheReplyOfTheSearchBefore() throws Exception {
        new HistoryDao(host.app).addHistory("t");
        View screen = openEntry(0, SearchFragment.class);
        EditText input = (EditText) screen.findViewById(R.id.searchInput);
        input.setText("long");
        // Confirms "long" through the editor action instead of a key, so the request goes out at
        // once.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((ListView) screen.findViewById(R.id.historyListView)).performItemClick(null, 0, 0); // "t", before the reply for "long"
        host.until(() -> false, Duration.ofSeconds(2));
        // Four rows are the answer to "t". The single row of "long" would show if the older reply
        // had been used.
        assertEquals(4, listed(screen, R.id.itemListView));
    }
}
