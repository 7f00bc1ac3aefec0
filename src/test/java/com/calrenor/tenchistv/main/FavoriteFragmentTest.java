/*
 * Checks the favourites screen reached from the last main-menu entry: one row per kind, d-pad
 * movement along and between rows with wrapping, and what enter opens for each kind. The rows
 * field holds the favourites list, and loaded sets it again each time the screen comes back, so
 * the field points at the list on screen. enterDetailAndBack opens the highlighted item, reads its
 * title and returns, so a chain of calls shows where the highlight stands. The last test rewrites
 * the Backend data to give one row a kind the screen does not open.
 */
package com.calrenor.tenchistv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.model.Category;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class FavoriteFragmentTest extends MenuScreenTest {

    /**
     * Set by loaded, and points at the list of the favourites screen waited for most recently.
     */
    ListView rows;

    /**
     * Eleven rights reach the last entry of the twelve-entry menu.
     */
    View openFavourites() throws Exception {
        View screen = openEntry(11, FavoriteFragment.class);
        return loaded(screen);
    }

    View loaded(View screen) throws Exception {
        rows = (ListView) screen.findViewById(R.id.favoriteListView);
        // Waits until the list has an adapter and at least one row, then steps 200 ms so the rows
        // are laid out.
        assertTrue(host.until(() -> rows.getAdapter() != null && rows.getCount() > 0, Duration.ofSeconds(10)));
        host.step(200);
        return screen;
    }

    /** The title of the detail screen that enter opens, after which back returns to the favourites. */
    String enterDetailAndBack() throws Exception {
        press(KeyEvent.KEYCODE_ENTER);
        String title = text(showing(DetailFragment.class), R.id.itemTitleTextView);
        press(KeyEvent.KEYCODE_BACK);
        loaded(showing(FavoriteFragment.class));
        return title;
    }

    @Test
    public void favouritesShowOneRowPerKindAndEnterOpensTheDetail() throws Exception {
        openFavourites();
        // Four rows, one per kind, each a Category that holds that kind's items.
        assertEquals(4, rows.getCount());
        String[] titles = {"Movies", "Series", "On Demand", "Replays"};
        for (int i = 0; i < 4; i++) assertEquals(titles[i], ((Category) rows.getAdapter().getItem(i)).getName());
        // The Movies row holds two films.
        assertEquals(2, ((Category) rows.getAdapter().getItem(0)).getItems().size());

        // Right moves from the first film to the second one, Lost Keys, within the Movies row.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Lost Keys", enterDetailAndBack());
        assertEquals("Lost Keys", enterDetailAndBack()); // the selection came back with the screen
        press(KeyEvent.KEYCODE_BACK);
        showing(MainFragment.class);
        // Back from the favourites returns to the top menu, with the menu id and the level adding
        // up to zero.
        assertEquals(0, AppState.getInstance().menuId + AppState.getInstance().level);
    }

    @Test
    public void theDpadWrapsAndASeriesOpensItsSeasons() throws Exception {
        openFavourites();
        press(KeyEvent.KEYCODE_DPAD_LEFT); // wraps to the last film
        assertEquals("Lost Keys", enterDetailAndBack());
        press(KeyEvent.KEYCODE_DPAD_UP); // wraps to the last row, whose one item is the first
        assertEquals("Evening News", enterDetailAndBack());
        // Up from Replays reaches On Demand, whose first item is Cooking Hour.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Cooking Hour", enterDetailAndBack());
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN); // wraps to the first row
        assertEquals("The Long Road", enterDetailAndBack());

        // Down from Movies reaches Series, and enter on a series opens a grid of its seasons
        // instead of a detail.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        View grid = showing(MovieGridFragment.class);
        assertTrue(host.until(() -> listed(grid, R.id.itemListView) == 2, Duration.ofSeconds(10)));
        // The grid's items are kept in AppState.itemLists under the current level.
        assertEquals("Season 1", AppState.getInstance().itemLists.get(AppState.getInstance().level).get(0).getTitle());
        press(KeyEvent.KEYCODE_BACK);
        loaded(showing(FavoriteFragment.class));
        // Enter again must reopen the seasons, so the favourites kept their selection on Series
        // after back.
        press(KeyEvent.KEYCODE_ENTER);
        View again = showing(MovieGridFragment.class);
        assertTrue(host.until(() -> listed(again, R.id.itemListView) == 2, Duration.ofSeconds(10)));
    }

    @Test
    public void aFavouriteSeasonOpensItsEpisodesAndAnEpisodeItsDetailAndPlayer() throws Exception {
        openFavourites();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        go(MovieGridFragment.class, KeyEvent.KEYCODE_ENTER);
        assertEquals("Season 1, Season 2", titles());
        // Enter on Season 1 opens its episodes in another grid.
        go(MovieGridFragment.class, KeyEvent.KEYCODE_ENTER);
        assertEquals("Episode 1, Episode 2", titles());
        go(MovieGridFragment.class, KeyEvent.KEYCODE_BACK);
        assertEquals("Season 1, Season 2", titles());
        RecyclerView seasons = (RecyclerView) screen().getView().findViewById(R.id.itemListView);
        // A tap on the first season must open the same episodes as the key did.
        seasons.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(host.until(() -> shown(MovieGridFragment.class) != null && titles().equals("Episode 1, Episode 2"), Duration.ofSeconds(10)));
        host.step(200);

        // Right moves to Episode 2, and enter opens its detail, which offers only Play.
        go(DetailFragment.class, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        assertEquals("Episode 2", text(R.id.itemTitleTextView));
        assertEquals(List.of("Play"), detailButtons());
        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(() -> host.top() instanceof VideoActivity, Duration.ofSeconds(10)));
        // The player is given the episode's stream URL.
        assertTrue(AppState.getInstance().currentItem.getStreamUrl().contains("/media/nw102.wav"));
    }

    @Test
    public void aFavouriteOfAnUnknownKindOpensNothing() throws Exception {
        // Rewrites the Replays row so that the last row has parent 9, a kind the screen does not
        // open.
        backendData("parent_id=22|menu_title=Replays", "parent_id=9|menu_title=Music");
        openFavourites();
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER); // the last row, parent 9
        // The favourites screen is still resumed after enter, so nothing replaced it.
        assertTrue(shown(FavoriteFragment.class).isResumed());
        // Down from the last row wraps to Movies, and details still open from there.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("The Long Road", enterDetailAndBack());
    }
}
