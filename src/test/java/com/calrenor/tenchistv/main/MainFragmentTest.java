package com.calrenor.tenchistv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.HostTest;
import com.calrenor.tenchistv.R;

import org.junit.Test;

public class MainFragmentTest extends HostTest {

    @Test
    public void theMainMenuMovesWithTheDpadAndBackEndsTheApp() throws Exception {
        signIn();
        View menu = shown(MainFragment.class).getView();
        assertTrue(host.until(() -> listed(menu, R.id.itemListView) == 12, java.time.Duration.ofSeconds(5)));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Channels as they air", ((TextView) menu.findViewById(R.id.descriptionTextView)).getText().toString());
        assertEquals(Integer.valueOf(0), exitStatus(() -> press(KeyEvent.KEYCODE_BACK)));
        assertTrue(host.top() == null || host.top().isFinishing());
        assertEquals(0, AppState.getInstance().playCount);
    }
}
