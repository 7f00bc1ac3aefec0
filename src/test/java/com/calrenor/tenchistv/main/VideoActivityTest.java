package com.calrenor.tenchistv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.HostTest;
import com.calrenor.tenchistv.MainActivity;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.database.VodSeekDao;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Backend;

public class VideoActivityTest extends HostTest {

    static final String LONG_ROAD = "http://www.backend-server.example/media/longroad.wav?seconds=36000&hz=440";

    @Test
    public void playFromTheDetailScreenThenBackSavesThePositionAndOffersResume() throws Exception {
        // Audio runs far ahead of real time here: a long film keeps playing while the keys come.
        backendData("longroad.wav?seconds=30", "longroad.wav?seconds=36000");
        signIn();
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(() -> listed(shown(MainFragment.class).getView(), R.id.itemListView) == 2, Duration.ofSeconds(5)));
        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(() -> shown(CategoryFragment.class) != null
                && listed(shown(CategoryFragment.class).getView(), R.id.itemListView) >= 3, Duration.ofSeconds(5)));
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(() -> shown(MovieGridFragment.class) != null
                && listed(shown(MovieGridFragment.class).getView(), R.id.itemListView) == 2, Duration.ofSeconds(5)));
        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(() -> buttons().equals(List.of("Play")), Duration.ofSeconds(5)));

        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(() -> host.top() instanceof VideoActivity, Duration.ofSeconds(5)));
        VideoActivity video = (VideoActivity) host.top();
        assertEquals("3", Backend.calls("/api/save_usage").get(0).get("menu"));
        assertTrue(host.until(() -> player(video).getPlaybackState() == Player.STATE_READY
                && video.findViewById(R.id.progress_bar).getVisibility() == View.GONE, Duration.ofSeconds(10)));
        assertEquals(LONG_ROAD, player(video).getCurrentMediaItem().localConfiguration.uri.toString());

        press(KeyEvent.KEYCODE_ENTER);
        long position = player(video).getCurrentPosition();
        assertTrue(position > 0);
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(() -> buttons().equals(List.of("Resume", "Restart")), Duration.ofSeconds(5)));
        assertEquals("0", ((MainActivity) host.top()).getIntent().getStringExtra("flag_init"));
        assertEquals(String.valueOf(position), new VodSeekDao(host.app).getSeeks("101").get(0).seek);

        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(() -> host.top() instanceof VideoActivity, Duration.ofSeconds(5)));
        assertTrue(player((VideoActivity) host.top()).getCurrentPosition() >= position);
    }

    /** The labels of the detail screen's buttons, or none while it is not in front. */
    List<String> buttons() {
        List<String> labels = new ArrayList<>();
        DetailFragment detail = shown(DetailFragment.class);
        ListView list = detail == null ? null : (ListView) detail.getView().findViewById(R.id.btnListView);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            labels.add((String) list.getAdapter().getItem(i));
        }
        return labels;
    }

    static ExoPlayer player(VideoActivity video) {
        try {
            Field field = VideoActivity.class.getDeclaredField("player");
            field.setAccessible(true);
            return (ExoPlayer) field.get(video);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
