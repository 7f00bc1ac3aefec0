package com.calrenor.tenchistv.main;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calrenor.tenchistv.HostTest;
import com.calrenor.tenchistv.R;

import java.time.Duration;

/** Reaches a screen from the main menu as a user does: sign in, move the highlight, press enter. */
public abstract class MenuScreenTest extends HostTest {

    /** Signs in, presses DPAD_RIGHT that many times on the full main menu and enter; the screen of that type. */
    protected View openEntry(int rights, Class<? extends Fragment> type) throws Exception {
        signIn();
        assertTrue(host.until(() -> listed(shown(MainFragment.class).getView(), R.id.itemListView) == 12, Duration.ofSeconds(5)));
        for (int i = 0; i < rights; i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_ENTER);
        return showing(type);
    }

    /** Waits for a screen of that type with its view, then lets it lay out. */
    protected View showing(Class<? extends Fragment> type) throws Exception {
        assertTrue(type.getSimpleName(), host.until(() -> shown(type) != null && shown(type).getView() != null
                && shown(type).getView().getWidth() > 0, Duration.ofSeconds(10)));
        host.step(200);
        return shown(type).getView();
    }

    protected static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
