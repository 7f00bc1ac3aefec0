/*
 * Opens the guide from the main menu, then checks the usage report and the version text. It then
 * leaves by back and by button B in turn, each time returning to the top menu and reopening the
 * guide with enter.
 */
package com.calrenor.tenchistv.main;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.R;

import org.junit.Test;

import standin.Backend;

public class GuideFragmentTest extends MenuScreenTest {

    @Test
    public void theGuideOpensFromTheMenuAndBackOrButtonBReturnsToIt() throws Exception {
        View guide = openEntry(10, GuideFragment.class);
        // Ten rights reach position 10, and menu ids run one past the position, so the report
        // names menu 11.
        assertEquals("11", Backend.calls("/api/save_usage").get(0).get("menu"));
        assertEquals("v 1.0", text(guide, R.id.versionTextView));
        for (int key : new int[]{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B}) {
            press(key);
            showing(MainFragment.class);
            assertEquals(0, AppState.getInstance().menuId);
            assertEquals(0, AppState.getInstance().level);
            // The menu comes back at the entry it left.
            press(KeyEvent.KEYCODE_ENTER);
            showing(GuideFragment.class);
        }
    }
}
