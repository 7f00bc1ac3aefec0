/*
 * Checks the grid of films, series, episodes and live channels reached from the category lists. It
 * covers the description that follows the highlight, paging past the loaded items, opening details
 * by key or by tap, the recent list read from the local database, posters, and recovery after a
 * failed page. openMovies signs in and opens the category list of the Movies entry, with the
 * highlight on its first row, Recent. card returns the poster view at a grid position, so the
 * Glide test can inspect its drawable.
 */
package com.calrenor.tenchistv.main;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.HostTest;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.database.VodRecentDao;
import com.calrenor.tenchistv.model.VodItem;

import org.junit.Test;

import java.time.Duration;

import standin.Backend;

public class MovieGridFragmentTest extends HostTest {

    void openMovies() throws Exception {
        signIn();
        // Two rights and enter open the Movies sub-menu, and enter on its first entry, All Movies,
        // opens the category list.
        go(MainFragment.class, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER);
        go(CategoryFragment.class, KEYCODE_ENTER);
    }

    @Test
    public void theGridMovesWithTheDescriptionAndOpensTheDetail() throws Exception {
        openMovies();
        // Down from Recent reaches Drama, and enter opens the Drama grid.
        MovieGridFragment grid = go(MovieGridFragment.class, KEYCODE_DPAD_DOWN, KEYCODE_ENTER);
        RecyclerView list = (RecyclerView) grid.getView().findViewById(R.id.itemListView);
        // The grid lays out six cards per row.
        assertEquals(6, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals("All Movies / Drama", text(R.id.categoryTextView));
        assertEquals("The Long Road", text(R.id.desTitleTextView));
        assertEquals("Two brothers cross the country.", text(R.id.desPlotTextView));
        press(KEYCODE_DPAD_RIGHT);
        assertEquals("Quiet Harbour", text(R.id.desTitleTextView));
        // Past the loaded items the next page is asked for; it is empty, so the selection stays.
        press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN);
        host.step(1000);
        assertEquals("Quiet Harbour", text(R.id.desTitleTextView));

        go(DetailFragment.class, KEYCODE_ENTER);
        assertEquals("Quiet Harbour", text(R.id.itemTitleTextView));
        go(MovieGridFragment.class, KEYCODE_BACK);
        // Back to the grid keeps index 1 at level 3, the film the detail showed.
        assertEquals(1, AppState.getInstance().selectedIndices[3]);
    }

    @Test
    public void aTappedCardOpensThatItem() throws Exception {
        openMovies();
        MovieGridFragment grid = go(MovieGridFragment.class, KEYCODE_DPAD_DOWN, KEYCODE_ENTER);
        RecyclerView list = (RecyclerView) grid.getView().findViewById(R.id.itemListView);
        // A tap on position 1 opens the same film that right and enter reach.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(host.until(() -> shown(DetailFragment.class) != null, Duration.ofSeconds(5)));
        assertEquals("Quiet Harbour", text(R.id.itemTitleTextView));
    }

    @Test
    public void theRecentCategoryListsTheLocallyStoredItems() throws Exception {
        // A recent item with pid 331 and no poster, stored before sign-in.
        VodItem seen = new VodItem();
        seen.setId(103);
        seen.setPid(331);
        seen.setTitle("Lost Keys");
        seen.setPosterUrl("");
        // Stored in the local table, which enter on Recent must list.
        new VodRecentDao(host.app).insertRecent(seen);
        openMovies();
        go(MovieGridFragment.class, KEYCODE_ENTER);
        assertEquals("Lost Keys", titles());
    }

    @Test
    public void anOlderDatabaseIsRebuiltOnUpgrade() throws Exception {
        // Creates the app's database by hand at version 3, with a three-column recent table, then
        // runs the recent test, which passes only if opening the database copes with that older
        // table.
        SQLiteDatabase old = host.app.openOrCreateDatabase("tenchistv3_db", 0, null);
        old.execSQL("CREATE TABLE vod_recent_list(id INTEGER, pid INTEGER, title TEXT)");
        old.setVersion(3);
        old.close();
        theRecentCategoryListsTheLocallyStoredItems();
    }

    @Test
    public void aSeriesOpensSeasonsThenEpisodesAndBackClimbsOneLevel() throws Exception {
        signIn();
        // Three rights reach the Series entry, and in its category list down and enter open the
        // Crime grid, which holds one series.
        go(MainFragment.class, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER);
        go(CategoryFragment.class, KEYCODE_ENTER);
        go(MovieGridFragment.class, KEYCODE_DPAD_DOWN, KEYCODE_ENTER);
        assertEquals("Night Watch", titles());
        // Each enter goes one level down: from the series to its seasons, and from a season to its
        // episodes.
        go(MovieGridFragment.class, KEYCODE_ENTER);
        assertEquals("Season 1, Season 2", titles());
        go(MovieGridFragment.class, KEYCODE_ENTER);
        assertEquals("Episode 1, Episode 2", titles());
        // The heading joins the category, series and season titles.
        assertEquals("Crime / Night Watch / Season 1", text(R.id.categoryTextView));
        go(DetailFragment.class, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER);
        assertEquals("Episode 2", text(R.id.itemTitleTextView));

        // Each back climbs one level: from the detail to the episodes, then from the episodes to
        // the seasons.
        go(MovieGridFragment.class, KEYCODE_BACK);
        assertEquals("Episode 1, Episode 2", titles());
        go(MovieGridFragment.class, KEYCODE_BACK);
        assertEquals("Season 1, Season 2", titles());
    }

    @Test
    public void aLiveCategoryListsItsChannelsForTheAccount() throws Exception {
        signIn();
        // One right reaches the live entry, and enter on its first category, News, lists that
        // category's channels.
        go(MainFragment.class, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER);
        go(MovieGridFragment.class, KEYCODE_ENTER);
        assertEquals("News One, World News", titles());
        assertEquals("News", text(R.id.categoryTextView));
    }

    @Test
    public void postersComeFromTheBackendAndAnEmptyOneShowsThePlaceholder() throws Exception {
        openMovies();
        // Card 0 of the Drama grid.
        ImageView poster = card(go(MovieGridFragment.class, KEYCODE_DPAD_DOWN, KEYCODE_ENTER), 0);
        // Glide cross-fades from the placeholder unless the poster is in its memory cache already.
        assertTrue(host.until(() -> poster.getDrawable() instanceof GlideDrawable || poster.getDrawable() instanceof TransitionDrawable
                && ((TransitionDrawable) poster.getDrawable()).getDrawable(1) instanceof GlideDrawable, Duration.ofSeconds(10)));

        // Back leaves the category list on Drama, so down reaches Comedy, whose only film, Lost
        // Keys, has no poster.
        go(CategoryFragment.class, KEYCODE_BACK);
        ImageView none = card(go(MovieGridFragment.class, KEYCODE_DPAD_DOWN, KEYCODE_ENTER), 0);
        host.step(1000);
        assertEquals("Lost Keys", titles());
        // The placeholder drawable stands in place of the missing poster.
        assertEquals(R.drawable.placeholder, shadowOf(none.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFailedPageStopsAskingAndIsAskedForAgainOnTheNextMove() throws Exception {
        openMovies();
        // The movie request fails from here on, after the category list has loaded.
        backendData("site|", "fail|call=/api/get/movie\nsite|");
        press(KEYCODE_DPAD_DOWN, KEYCODE_ENTER);
        assertTrue(host.until(() -> shown(MovieGridFragment.class) != null, Duration.ofSeconds(5)));
        // After the failed page the grid opens empty.
        host.step(1000);
        Backend.stop();
        Backend.start();
        // After the restart, a right loads the page and then applies the move, ending on Quiet
        // Harbour.
        press(KEYCODE_DPAD_RIGHT);
        assertTrue(host.until(() -> listed(screen().getView(), R.id.itemListView) == 2, Duration.ofSeconds(5)));
        assertEquals("The Long Road, Quiet Harbour", titles());
        assertEquals("Quiet Harbour", text(R.id.desTitleTextView));
    }

    /**
     * Returns the poster view of the card at that adapter position; the card must already be laid
     * out, because otherwise the holder lookup returns null.
     */
    ImageView card(MovieGridFragment grid, int position) {
        RecyclerView list = (RecyclerView) grid.getView().findViewById(R.id.itemListView);
        return (ImageView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.itemImageView);
    }
}
