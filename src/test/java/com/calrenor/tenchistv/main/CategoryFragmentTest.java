/*
 * Drives the category list of the Movies entry by key through a signed-in host, and checks it
 * against the Backend's recorded requests and AppState. One test walks down past the last row,
 * opens a grid, comes back and climbs to the sub-menu. The other test makes the category request
 * fail, restarts the Backend and checks that the list loads on the next move.
 */
package com.calrenor.tenchistv.main;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.HostTest;
import com.calrenor.tenchistv.R;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import standin.Backend;

public class CategoryFragmentTest extends HostTest {

    @Test
    public void theCategoryListPagesMovesOpensTheGridAndComesBack() throws Exception {
        signIn();
        // Two rights and enter open the sub-menu of the third top-menu entry, whose first entry,
        // All Movies, enter then opens as a category list.
        go(MainFragment.class, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER);
        go(CategoryFragment.class, KEYCODE_ENTER);
        assertEquals("All Movies", text(R.id.categoryTextView));
        assertEquals("Recent, Drama, Comedy", titles());

        // Past the last row the next page (empty here) is asked for, and the selection stays on the last row.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        host.step(1000);
        List<Map<String, String>> calls = Backend.calls("/api/get/category");
        Map<String, String> last = calls.get(calls.size() - 1);
        // Three downs from Recent pass Drama and Comedy and then step past the last row, which
        // asks parent 31 for page 1 at 20 items per page.
        assertEquals("31 20 1", last.get("parent") + " " + last.get("limit") + " " + last.get("page"));
        go(MovieGridFragment.class, KEYCODE_ENTER);
        assertEquals("Lost Keys", titles());

        go(CategoryFragment.class, KEYCODE_BACK);
        // Level 2 is the category list, and its remembered index 2 is Comedy, the row the grid was
        // opened from.
        assertEquals(2, AppState.getInstance().selectedIndices[2]);
        // Up from Comedy lands on Drama, whose grid holds two films.
        go(MovieGridFragment.class, KEYCODE_DPAD_UP, KEYCODE_ENTER);
        assertEquals("The Long Road, Quiet Harbour", titles());

        go(CategoryFragment.class, KEYCODE_BACK);
        go(MainFragment.class, KEYCODE_BACK);
        // Two backs climb from the category list to the sub-menu, which sits at level 1.
        assertEquals(1, AppState.getInstance().level);
        assertEquals("All Movies, Search", titles());
    }

    @Test
    public void aFailedPageStopsAskingAndIsAskedForAgainOnTheNextMove() throws Exception {
        signIn();
        go(MainFragment.class, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER);
        // Only the category request fails, and the sub-menu has already loaded before it does.
        backendData("site|", "fail|call=/api/get/category\nsite|");
        press(KEYCODE_ENTER, KEYCODE_DPAD_DOWN);
        host.step(1000);
        Backend.stop();
        Backend.start();
        press(KEYCODE_DPAD_DOWN);
        host.step(1000);
        // Restarting the Backend clears its recorded calls, so get(0) is the retry made by the
        // move, and it asks for page 0 again.
        assertEquals("0", Backend.calls("/api/get/category").get(0).get("page"));
        assertEquals("Recent, Drama, Comedy", titles());
    }
}
