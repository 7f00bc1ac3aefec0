/*
 * Checks the settings screen reached from menu entry 9: the account it shows, a logout that ends
 * the session and restarts the app at the login, a logout the backend refuses, and the clearing of
 * stored history. The tests read the login preferences, the two stores and AppState directly, and
 * read from the backend which calls arrived. exitStatus runs a block and reports how the process
 * exited, which separates the successful logout (status 0) from the refused one (no exit).
 */
package com.calrenor.tenchistv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.AuthActivity;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.auth.LoginFragment;
import com.calrenor.tenchistv.database.HistoryDao;
import com.calrenor.tenchistv.database.VodRecentDao;
import com.calrenor.tenchistv.model.VodItem;

import org.junit.Test;

import java.time.Duration;

import standin.Backend;

public class SettingFragmentTest extends MenuScreenTest {

    @Test
    public void settingsShowTheAccountAndLogoutEndsTheSessionAndRestartsTheApp() throws Exception {
        View settings = openEntry(9, SettingFragment.class);
        // Entry 9 is reported as menu "10", one more than its index.
        assertEquals("10", Backend.calls("/api/save_usage").get(0).get("menu"));
        assertEquals("analima", text(settings, R.id.nameTextView));
        assertEquals("ana@tenchis.example", text(settings, R.id.mailTextView));
        // The password is shown only as a mask.
        assertEquals("*****", text(settings, R.id.pwdTextView));
        press(KeyEvent.KEYCODE_BACK);
        showing(MainFragment.class);
        assertEquals(0, AppState.getInstance().menuId + AppState.getInstance().level);
        // The main menu keeps the focus on the settings entry, so enter opens it again.
        press(KeyEvent.KEYCODE_ENTER);
        showing(SettingFragment.class);

        // The session uid is taken before logout, so that it can be matched with what logout
        // sends.
        String session = AppState.getInstance().account.getLoginUid();
        assertEquals(Integer.valueOf(0), exitStatus(() -> {
            press(KeyEvent.KEYCODE_ENTER);
            host.until(() -> false, Duration.ofSeconds(5));
        }));
        // Logout sends the session uid in its "status" parameter.
        assertEquals(session, Backend.calls("/api/auth/logout").get(0).get("status"));
        // Id and password are blanked to "", not removed, so the key is still there.
        assertEquals("", preferences().getString("id", null));
        assertEquals("", preferences().getString("pwd", null));
        host.step(100);
        // The newest started activity is the restart of the app.
        Intent restart = host.startedActivities.get(host.startedActivities.size() - 1);
        assertEquals(AuthActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP is set on the restart, so the activities above the login are
        // cleared.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The restarted app, its login blanked, settles on the login screen before the test ends.
        assertTrue(host.until(() -> shown(LoginFragment.class) != null, Duration.ofSeconds(10)));
    }

    @Test
    public void aRefusedLogoutKeepsTheLoginAndClearHistoryEmptiesBothStores() throws Exception {
        View settings = openEntry(9, SettingFragment.class);
        Backend.stop();
        Backend.start(); // the backend no longer knows the session
        // A null status means the app did not exit after the refused logout.
        assertNull(exitStatus(() -> {
            press(KeyEvent.KEYCODE_ENTER);
            assertTrue(host.until(() -> Backend.calls("/api/auth/logout").size() == 1, Duration.ofSeconds(5)));
            host.step(500);
        }));
        // The saved login id is kept, and the settings screen stays in front.
        assertEquals("ana@tenchis.example", preferences().getString("id", null));
        assertTrue(shown(SettingFragment.class).isResumed());

        new HistoryDao(host.app).addHistory("road");
        VodItem film = new VodItem();
        film.setId(101);
        film.setPid(311);
        // One recent film under parent 311, so that clearing has something to remove from the
        // second store.
        new VodRecentDao(host.app).insertRecent(film);
        // Down moves to the second button, the one that clears the history.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        showing(MainFragment.class);
        assertEquals(0, AppState.getInstance().menuId + AppState.getInstance().level);
        assertEquals(0, new HistoryDao(host.app).getHistory().size());
        // Both the query history and the recent films of parent 311 are now empty.
        assertEquals(0, new VodRecentDao(host.app).getRecent("311").size());
    }
}
