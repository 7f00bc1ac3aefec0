/*
 * Plays items in VideoActivity and drives it with remote keys, lifecycle steps and injected player
 * errors, then checks the ExoPlayer it holds, the views it shows and the positions it saves. play
 * puts the menu and item into AppState before the activity starts, because the activity takes what
 * to play from there. The player is read from the private "player" field, so a test that replaces
 * it must read it again. Saved positions are checked in the seek store of each menu, and subtitles
 * through the parsed file the activity keeps.
 */
package com.calrenor.tenchistv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.HostTest;
import com.calrenor.tenchistv.MainActivity;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.database.OndemandSeekDao;
import com.calrenor.tenchistv.database.SeriesSeekDao;
import com.calrenor.tenchistv.database.VodSeekDao;
import com.calrenor.tenchistv.model.VodItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.util.ListenerSet;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import standin.Backend;

/**
 * The unchecked cast of the player's listener set needs this suppression.
 */
@SuppressWarnings("unchecked")
public class VideoActivityTest extends HostTest {

    static final String SRT = "http://www.backend-server.example/subs/longroad.srt";
    /**
     * A 36000-second stream, so playback does not end while a test runs.
     */
    static final String LONG_ROAD = "http://www.backend-server.example/media/longroad.wav?seconds=36000&hz=440";

    @Test
    public void playFromTheDetailScreenThenBackSavesThePositionAndOffersResume() throws Exception {
        // Audio runs far ahead of real time here: a long film keeps playing while the keys come.
        backendData("longroad.wav?seconds=30", "longroad.wav?seconds=36000");
        // Opens the second film of that entry's list, whose id is 101 in the seek store below.
        openFilm(2, 1);
        // With no saved position the detail offers only Play.
        assertTrue(host.until(() -> detailButtons().equals(List.of("Play")), Duration.ofSeconds(5)));

        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(() -> host.top() instanceof VideoActivity, Duration.ofSeconds(5)));
        VideoActivity video = (VideoActivity) host.top();
        // The usage report is sent when playback starts, with menu "3".
        assertEquals("3", Backend.calls("/api/save_usage").get(0).get("menu"));
        // Ready alone is not enough; the progress bar must also be gone before the keys come.
        assertTrue(host.until(() -> player(video).getPlaybackState() == Player.STATE_READY
                && video.findViewById(R.id.progress_bar).getVisibility() == View.GONE, Duration.ofSeconds(10)));
        assertEquals(LONG_ROAD, player(video).getCurrentMediaItem().localConfiguration.uri.toString());

        // Paused, then 5 min on: far beyond where the fast audio gets at the start of the next play.
        press(KeyEvent.KEYCODE_ENTER);
        // Ten rights at 30000 ms each add 300000 ms: for example, a paused position of 12000 goes
        // to 312000.
        long position = player(video).getCurrentPosition() + 300000;
        for (int i = 0; i < 10; i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The pause makes the sum exact, since the player does not move on by itself.
        assertEquals(position, player(video).getCurrentPosition());
        press(KeyEvent.KEYCODE_BACK);
        // Back saves the position, and the detail then offers Resume and Restart.
        assertTrue(host.until(() -> detailButtons().equals(List.of("Resume", "Restart")), Duration.ofSeconds(5)));
        // MainActivity is brought back with flag_init "0".
        assertEquals("0", ((MainActivity) host.top()).getIntent().getStringExtra("flag_init"));
        // The position is saved as a string under film id "101".
        assertEquals(String.valueOf(position), new VodSeekDao(host.app).getSeeks("101").get(0).seek);

        // Resume starts from the saved position, Restart from 0 (and the audio runs on fast here).
        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(() -> host.top() instanceof VideoActivity, Duration.ofSeconds(5)));
        // Resume starts at the saved position or later, as the audio has already moved on.
        assertTrue(player((VideoActivity) host.top()).getCurrentPosition() >= position);
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(() -> detailButtons().equals(List.of("Resume", "Restart")), Duration.ofSeconds(5)));
        // Down and enter choose Restart, which starts below the saved position.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(() -> host.top() instanceof VideoActivity, Duration.ofSeconds(5)));
        assertTrue(player((VideoActivity) host.top()).getCurrentPosition() < position);
    }

    @Test
    public void remoteKeysPauseSeekSetTheVolumeAndSwitchTheCaptionsOfTheSubtitleInItsCharset() throws Exception {
        // A charset set before playback, which the subtitle download replaces.
        AppState.getInstance().charset = "ISO-8859-1";
        VideoActivity video = play(3, 3, item(101, LONG_ROAD, SRT, "0"));
        // The subtitle is downloaded and read in the charset detected, not the one set before.
        assertTrue(host.until(() -> video.subtitleFile != null && player(video).getCurrentPosition() > 0, Duration.ofSeconds(10)));
        assertEquals("UTF-8", AppState.getInstance().charset);
        // Captions are keyed by their start in ms; the cue at 5500 has its two lines joined with
        // "<br />".
        assertEquals("All the way, café by café,<br />until the sea.", video.subtitleFile.captions.get(5500).content);

        // Enter pauses and shows the stop icon and the title.
        press(KeyEvent.KEYCODE_ENTER);
        assertFalse(player(video).getPlayWhenReady());
        assertEquals(View.VISIBLE, video.findViewById(R.id.imgStop).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.movieTitle).getVisibility());
        long position = player(video).getCurrentPosition();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Each right adds 30000 ms and each left takes 30000 ms away.
        assertEquals(position + 30000, player(video).getCurrentPosition());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(position, player(video).getCurrentPosition());
        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(player(video).getPlayWhenReady());
        assertEquals(View.INVISIBLE, video.findViewById(R.id.imgStop).getVisibility());
        assertEquals(View.INVISIBLE, video.findViewById(R.id.movieTitle).getVisibility());

        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Up raises the music volume just as volume up does, so the two keys add 2.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(volume + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Down lowers the volume like volume down, back to the start.
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        View bar = video.findViewById(R.id.volumeLayout);
        // The volume bar is still shown 1500 ms after the last key and is hidden within 2000 ms
        // more.
        host.step(1500);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(host.until(() -> bar.getVisibility() == View.INVISIBLE, Duration.ofMillis(2000)));

        // Paused, so that the subtitle ticker (past every cue by now) leaves the text as switched.
        press(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_MENU);
        TextView subtitle = (TextView) video.findViewById(R.id.subTitle);
        assertEquals(View.VISIBLE, video.findViewById(R.id.optionLayout).getVisibility());
        // The first option row starts with captions on.
        assertEquals("Closed caption: On", option(video));
        // Right toggles the caption option, and the subtitle view follows it.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Closed caption: Off", option(video));
        assertEquals(View.INVISIBLE, subtitle.getVisibility());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Closed caption: On", option(video));
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        // Left toggles as well, and menu closes the options panel.
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MENU);
        assertEquals("Closed caption: Off", option(video));
        assertEquals(View.INVISIBLE, video.findViewById(R.id.optionLayout).getVisibility());
        // The player's subtitle button toggles the subtitle view too.
        video.findViewById(R.id.exo_subtitle).performClick();
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        video.findViewById(R.id.exo_subtitle).performClick();
        assertEquals(View.INVISIBLE, subtitle.getVisibility());
    }

    @Test
    public void eachCueShowsWhileThePositionIsInsideIt() throws Exception {
        // The stand-in stops sending at 7 s: playback waits there (or where it is moved to), still playing.
        VideoActivity video = play(3, 3, item(101, "http://www.backend-server.example/media/longroad.wav?seconds=30&hz=440&stall=7", SRT, "0"));
        TextView subtitle = (TextView) video.findViewById(R.id.subTitle);
        // Past 6000 ms the cue is shown. Below 9000 ms shows that the position is still held near
        // the stall.
        assertTrue(host.until(() -> player(video).getCurrentPosition() > 6000 && subtitle.isShown(), Duration.ofSeconds(10)));
        assertTrue(player(video).getCurrentPosition() < 9000);
        // The "<br />" of the cue is shown as a line break.
        assertEquals("All the way, café by café,\nuntil the sea.", subtitle.getText().toString().trim());

        // 10000 ms is past that cue, and the stall keeps the position there, so the text must
        // hide.
        player(video).seekTo(10000);
        host.step(500);
        assertEquals(10000, player(video).getCurrentPosition());
        assertFalse(subtitle.isShown());
    }

    @Test
    public void aPlayerSentToTheBackgroundComesBackWithItsSubtitlesAndLeavesNoTimerWhenClosed() throws Exception {
        VideoActivity video = play(3, 3, item(101, "http://www.backend-server.example/media/longroad.wav?seconds=30&hz=440&stall=7", SRT, "0"));
        assertTrue(host.until(() -> video.subtitleFile != null, Duration.ofSeconds(10)));
        // Home (the player is released, then the state saved), a while away, and back.
        ActivityController<?> controller = host.running.get(0);
        // Pause, stop and save state, in that order, as when the Home key sends the app away.
        controller.pause().stop().saveInstanceState(new Bundle());
        host.step(500);
        controller.restart().resume();
        // After the return, a position inside a later cue shows that the subtitles still work.
        player(video).seekTo(13000);
        host.step(500);
        TextView subtitle = (TextView) video.findViewById(R.id.subTitle);
        assertTrue(subtitle.isShown());
        assertEquals("- Are we there yet?\n- Not yet.", subtitle.getText().toString().trim());

        press(KeyEvent.KEYCODE_BACK);
        // Back must finish the activity before its message queue is inspected.
        assertTrue(host.until(() -> video.isDestroyed(), Duration.ofSeconds(5)));
        // Walks the main looper's pending messages by reflection. No handler of a CountDownTimer
        // may remain whose timer ("this$0") is a class declared inside VideoActivity.
        for (Message m = (Message) field(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = (Message) field(m, "next")) {
            assertFalse(m.getTarget() != null && m.getTarget().getClass().getEnclosingClass() == CountDownTimer.class
                    && field(m.getTarget(), "this$0").getClass().getEnclosingClass() == VideoActivity.class);
        }
    }

    @Test
    public void backSavesThePositionInTheTableOfItsMenuUpdatingARowThatExists() throws Exception {
        // Five plays fill four slots: Math.min(i, 3) makes the fifth play, the repeat of 801,
        // overwrite slot 3.
        long[] saved = new long[4];
        // Each row is menu, slot and item id.
        int[][] plays = {{3, 3, 101}, {4, 5, 40111}, {7, 1, 701}, {8, 2, 801}, {8, 2, 801}};
        for (int i = 0; i < plays.length; i++) {
            VideoActivity video = play(plays[i][0], plays[i][1], item(plays[i][2], LONG_ROAD, "", "0"));
            assertTrue(host.until(() -> player(video).getCurrentPosition() > 0, Duration.ofSeconds(10)));
            press(KeyEvent.KEYCODE_ENTER);
            // The position is taken while paused, so it is the value back will save.
            saved[Math.min(i, 3)] = player(video).getCurrentPosition();
            press(KeyEvent.KEYCODE_BACK);
            assertTrue(host.until(() -> host.top() instanceof MainActivity, Duration.ofSeconds(5)));
        }
        // Menu 3 saves to the film store, menu 4 to the series store, and menus 7 and 8 to the
        // on-demand store.
        assertEquals(String.valueOf(saved[0]), new VodSeekDao(host.app).getSeeks("101").get(0).seek);
        assertEquals(String.valueOf(saved[1]), new SeriesSeekDao(host.app).getSeeks("40111").get(0).seek);
        assertEquals(String.valueOf(saved[2]), new OndemandSeekDao(host.app).getSeeks("701").get(0).seek);
        // Item 801 of menu 8 is stored under "10801", and its second play updated that row instead
        // of adding one.
        assertEquals(1, new OndemandSeekDao(host.app).getSeeks("10801").size());
        assertEquals(String.valueOf(saved[3]), new OndemandSeekDao(host.app).getSeeks("10801").get(0).seek);
        // The empty id is expected to count every row across the three stores: four, since the
        // repeat added none.
        assertEquals(4, new VodSeekDao(host.app).getSeeks("").size() + new SeriesSeekDao(host.app).getSeeks("").size()
                + new OndemandSeekDao(host.app).getSeeks("").size());
    }

    @Test
    public void theEndOfTheStreamSavesTheRewoundPositionAndReturnsToTheDetail() throws Exception {
        // A 2-second stream, so playback reaches the end by itself.
        play(3, 3, item(101, "http://www.backend-server.example/media/longroad.wav?seconds=2&hz=440", "", "0"));
        assertTrue(host.until(() -> host.top() instanceof MainActivity, Duration.ofSeconds(20)));
        // At the end the saved position is 0, so the next play starts from the beginning.
        assertEquals("0", new VodSeekDao(host.app).getSeeks("101").get(0).seek);
        assertEquals("0", ((MainActivity) host.top()).getIntent().getStringExtra("flag_init"));
        assertTrue(host.until(() -> detailButtons().equals(List.of("Resume", "Restart")), Duration.ofSeconds(5)));
    }

    @Test
    public void noUrlShowsNoDataAFailingStreamNoSignalAndALiveChannelBehindItsWindowStartsAgain() throws Exception {
        // An empty stream URL gives "No Data" without any request.
        VideoActivity none = play(3, 3, item(102, "", "", "0"));
        host.step(1000);
        assertEquals("No Data", message(none));

        VideoActivity failing = play(3, 3, item(102, "http://www.backend-server.example/media/missing.mp4", "", "0"));
        // A stream that fails to load shows the no-signal text, with its two spaces.
        assertTrue(host.until(() -> "No signal  :(".equals(message(failing)), Duration.ofSeconds(10)));

        VideoActivity live = play(2, 2, item(201, "http://www.backend-server.example/live/newsone.m3u8", "", "0"));
        // At the live edge the fast audio drains the buffer at once, so the state flips between
        // buffering and ready: what counts is the live window loaded from the playlist.
        assertTrue(host.until(() -> player(live).isCurrentMediaItemLive(), Duration.ofSeconds(10)));
        // Keeps the current player, so that its replacement can be told apart.
        ExoPlayer behind = player(live);
        ((ListenerSet<Player.Listener>) field(behind, "listeners")).sendEvent(Player.EVENT_PLAYER_ERROR, listener -> listener.onPlayerError(
                ExoPlaybackException.createForSource(new BehindLiveWindowException(), PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)));
        // The activity answers with a new player and leaves the old one idle.
        assertNotSame(behind, player(live));
        assertEquals(Player.STATE_IDLE, behind.getPlaybackState());
        // The new player loads the live window again, and no error or message remains.
        assertTrue(host.until(() -> player(live).isCurrentMediaItemLive(), Duration.ofSeconds(10)));
        assertEquals(null, message(live));
        assertEquals(null, player(live).getPlayerError());
    }

    /** Starts playback of item as the detail screen of menu does, with the item in that menu's slot. */
    VideoActivity play(int menu, int slot, VodItem item) throws Exception {
        // The item goes into the slot given for the menu as well as into currentItem, and all of
        // it is set before the activity starts.
        AppState state = AppState.getInstance();
        state.menuId = menu;
        state.selectedItems[slot] = item;
        state.currentItem = item;
        return host.start(new Intent(host.app, VideoActivity.class));
    }

    /**
     * Builds a playable item: the title is "Item " plus the id, the poster is empty, and seek is
     * kept as a string.
     */
    static VodItem item(int id, String stream, String subtitle, String seek) {
        VodItem item = new VodItem();
        item.setId(id);
        item.setTitle("Item " + id);
        item.setPosterUrl("");
        item.setStreamUrl(stream);
        item.setSubtitleUrl(subtitle);
        item.setSeek(seek);
        return item;
    }

    /** The shown message, or null while it is hidden. */
    static String message(VideoActivity video) {
        TextView text = (TextView) video.findViewById(R.id.msgTextView);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** The first row of the options panel: its label and its value. */
    static String option(VideoActivity video) {
        // Reads the first row of the options list as "label: value".
        View row = ((ListView) video.findViewById(R.id.optionListView)).getChildAt(0);
        return ((TextView) row.findViewById(R.id.optionLabel)).getText() + ": " + ((TextView) row.findViewById(R.id.optionValue)).getText();
    }

    /**
     * The activity's private "player" field, read again on each call, since the activity can
     * replace the player.
     */
    static ExoPlayer player(VideoActivity video) {
        return (ExoPlayer) field(video, "player");
    }
}
