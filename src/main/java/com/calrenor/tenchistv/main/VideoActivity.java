/*
 * Full-screen ExoPlayer activity that plays appState.currentItem, picks an HLS or progressive
 * source from appState.menuId, and on exit writes the resume position to a per-source table before
 * returning to MainActivity with an updated appState.level. onCreate wires the views, restores
 * saved position state, starts the volume and logo polling timers, and starts a background .srt
 * load when the item has one; the lifecycle methods then build and release the player.
 * Remote-control keys drive volume, 30-second seeks, play/pause and a menu-toggled option panel,
 * chosen through controlMode. Once subtitles are parsed, a Handler runnable polls the player
 * position every 100 ms and shows the matching cue.
 */
package com.calrenor.tenchistv.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrenor.tenchistv.AppState;
import com.calrenor.tenchistv.MainActivity;
import com.calrenor.tenchistv.R;
import com.calrenor.tenchistv.adapter.OptionAdapter;
import com.calrenor.tenchistv.database.OndemandSeek;
import com.calrenor.tenchistv.database.OndemandSeekDao;
import com.calrenor.tenchistv.database.SeriesSeek;
import com.calrenor.tenchistv.database.SeriesSeekDao;
import com.calrenor.tenchistv.database.VodSeek;
import com.calrenor.tenchistv.database.VodSeekDao;
import com.calrenor.tenchistv.model.NamedList;
import com.calrenor.tenchistv.subtitle.SubtitleCue;
import com.calrenor.tenchistv.subtitle.SubtitleFile;
import com.calrenor.tenchistv.subtitle.SubtitleParser;
import com.calrenor.tenchistv.util.AppInfo;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class VideoActivity extends Activity implements View.OnClickListener {
    /**
     * Shared singleton whose currentItem, menuId, level, fromSearch, seriesResult and charset are
     * read and written here; currentItem must be set before onCreate, since loadCurrentItem
     * dereferences it.
     */
    AppState appState = AppState.getInstance();
    private PlayerView playerView;
    private ExoPlayer player;
    private Timeline.Window playerWindow;
    /**
     * Built once in onCreate with bandwidthMeter as its transfer listener and reused by every
     * media source initializePlayer creates, so it must exist before the first initializePlayer
     * call.
     */
    private com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    private Tracks lastTrackGroups;
    /**
     * The play-when-ready value handed to each new player: true from onCreate, then whatever the
     * previous player held when releasePlayer ran, so a paused video stays paused across a release
     * and rebuild.
     */
    private boolean playOnStart;
    private com.google.android.exoplayer2.upstream.BandwidthMeter bandwidthMeter;

    private ProgressBar bufferingIndicator;
    private AudioManager audioManager;
    private TextView messageView;
    public SubtitleFile subtitleFile;

    private String mediaUrl = "";
    private String subtitleUrl = "";

    private boolean returnToPlayer = false;

    private boolean hasData = true;
    /**
     * Read by showSubtitleCue before it shows a cue; the option panel's first group and the
     * subtitle button both write it, so either control keeps later ticks from showing cues.
     */
    private boolean subtitlesEnabled = true;

    /**
     * playWhenReady, windowIndex and playbackPosition are the values onSaveInstanceState writes
     * and onCreate restores; windowIndex and playbackPosition also feed the progressive-source
     * seek in initializePlayer, where playbackPosition is first overwritten from the item's stored
     * seek.
     */
    private boolean playWhenReady;
    private int windowIndex;
    private long playbackPosition;

    /**
     * 0 means keys act on playback (volume, seeking, play/pause); 1 means the option panel is open
     * and the same keys move through its groups and values. Only the Menu key in onKeyUp switches
     * between them.
     */
    private int controlMode = 0;
    private OptionAdapter optionAdapter = null;
    private LinearLayout optionLayout;
    private ListView optionListView;
    private ArrayList<NamedList> optionGroups = new ArrayList<NamedList>();
    private ProgressBar volumeBar = null;
    private LinearLayout volumeLayout = null;
    private TextView titleView;
    private boolean exiting = false;
    boolean logoShown;
    private int optionGroupIndex = 0;
    private int optionItemIndex = 0;
    private View decorView;
    private ImageView logoView;
    /**
     * Time of the last volume change, shared by both polling timers: each hides its view only once
     * enough time has passed since this value.
     */
    long lastInteractionTime;
    boolean volumeVisible;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView subtitleButton;
    private ImageView stopButton;

    private Handler handler=new Handler();
    private CountDownTimer logoTimer;
    private CountDownTimer volumeTimer;

    /**
     * Applies the first option group's choice: index 0 shows subtitles and 1 hides them, keeping
     * the view and subtitlesEnabled in agreement; any other index changes nothing.
     */
    private void updateSubtitleVisibility(int itemIndex) {
        switch (itemIndex) {
            case 0:
                subtitleView.setVisibility(View.VISIBLE);
                subtitlesEnabled = true;
                break;
            case 1:
                subtitleView.setVisibility(View.INVISIBLE);
                subtitlesEnabled = false;
                break;
        }
    }

    /**
     * ProgressBar clamps setProgress to 0..max, and max is the music stream's maximum set in
     * onCreate, so presses stop at the ends, e.g. with max 15 and progress 15 a raise leaves 15.
     * The clamped value goes to the stream with no flags, so no system volume panel appears, and
     * the new lastInteractionTime restarts the hide delay.
     */
    private void adjustVolume(boolean raise) {
        lastInteractionTime = System.currentTimeMillis();
        volumeVisible = true;
        volumeLayout.setVisibility(View.VISIBLE);
        if (raise) {
            volumeBar.setProgress(volumeBar.getProgress() + 1);
        } else {
            volumeBar.setProgress(volumeBar.getProgress() - 1);
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBar.getProgress(), 0);
    }

    /**
     * The text is set even when hiding, so a call with false and an empty string also clears the
     * last message.
     */
    final void showMessage(boolean visible, String message) {
        messageView.setText(message);
        if (visible) {
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Callers step optionGroupIndex by one before calling; this wraps it at both ends, e.g. with 3
     * groups -1 becomes 2 and 3 becomes 0. The adapter marks the row, the list scrolls to it, and
     * the value index resets to 0 for the new group. It needs optionAdapter, which exists only
     * after the list's first layout.
     */
    private void moveOptionGroup() {
        if (optionGroupIndex < 0) {
            optionGroupIndex = optionGroups.size() - 1;
        }
        if (optionGroupIndex >= optionGroups.size()) {
            optionGroupIndex = 0;
        }
        optionAdapter.setSelectedPosition(optionGroupIndex);
        optionAdapter.notifyDataSetChanged();
        optionListView.setSelection(optionGroupIndex);
        optionItemIndex = 0;
    }

    /**
     * Wraps optionItemIndex within the current group's values, e.g. with the On/Off group 2
     * becomes 0 and -1 becomes 1. Only group 0 has an effect, applied through
     * updateSubtitleVisibility; the adapter is then told which value to display.
     */
    private void moveOptionItem() {
        if (optionItemIndex < 0) {
            optionItemIndex = optionGroups.get(optionGroupIndex).getValues().size() - 1;
        }
        if (optionItemIndex >= optionGroups.get(optionGroupIndex).getValues().size()) {
            optionItemIndex = 0;
        }
        if (optionGroupIndex == 0) {
            updateSubtitleVisibility(optionItemIndex);
        }

        optionAdapter.notifyDataSetChanged();
        optionAdapter.setValueIndex(optionItemIndex);
    }

    /**
     * Copies the stream and subtitle URLs and the title from appState.currentItem; onCreate
     * compares mediaUrl with the empty string right after this to choose between playback and the
     * No Data message.
     */
    private void loadCurrentItem() {
        mediaUrl = appState.currentItem.getStreamUrl();
        subtitleUrl = appState.currentItem.getSubtitleUrl();
        titleView.setText(appState.currentItem.getTitle());
    }

    /**
     * A new track selector and player are built on each call, so callers release the old player
     * first, as the error handler below does before calling this again. The listener and the
     * play-when-ready value are set before prepare starts loading.
     */
    final void initializePlayer() {

        playerView = (PlayerView) findViewById(R.id.player_view);
        playerView.requestFocus();
        trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(this);
        lastTrackGroups = null;

        player = new ExoPlayer.Builder(this).setTrackSelector(trackSelector).build();

        playerView.setPlayer(player);
        player.addListener(new PlayerListener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // Only an error whose cause is a BehindLiveWindowException releases the player and
                // rebuilds it from scratch. Every other error leaves the player as it is and shows
                // the no-signal message.
                if (error instanceof ExoPlaybackException && error.getCause() instanceof BehindLiveWindowException) {
                    player.release();
                    initializePlayer();
                    return;
                }
                showMessage(true, "No signal  :(");
            }
        });
        player.setPlayWhenReady(playOnStart);
        // The stored seek string replaces any restored position, though only the progressive
        // branch uses it. A value Integer.parseInt cannot read throws NumberFormatException here.
        playbackPosition = Integer.parseInt(appState.currentItem.getSeek());

        com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory extractorFactory = new com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true);
        // Sources 2 and 5 play as HLS with an extractor factory that accepts TS keyframes not
        // flagged as IDR; source 12 uses plain HLS only for items whose pid is 2. Neither HLS
        // branch seeks, so those streams start at the player's default position, while every other
        // case is loaded as a progressive file.
        if (appState.menuId == 2 || appState.menuId == 5) {
            HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setExtractorFactory(extractorFactory).createMediaSource(MediaItem.fromUri(Uri.parse(mediaUrl)));
            player.setMediaSource(mediaSource);
            player.prepare();
        } else if (appState.menuId == 12 && appState.currentItem.getPid() == 2){
            HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(mediaUrl)));
            player.setMediaSource(mediaSource);
            player.prepare();
        } else {
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(Uri.parse(mediaUrl)));
            // windowIndex is set only to 0, a restored value or a player's item index, so this
            // seek normally runs; passing resetPosition as false then keeps it when the source is
            // set. E.g. a stored seek of "90000" starts item 0 at 1:30.
            boolean haveStartPosition = windowIndex != -1;
            if (haveStartPosition) {
                player.seekTo(windowIndex, playbackPosition);
            }

            player.setMediaSource(mediaSource, !haveStartPosition);
            player.prepare();
        }

        checkTrackSelection();
        // The subtitle ticker ends once the player it reads is released; it runs again with this one.
        if (subtitleFile != null) {
            handler.removeCallbacks(subtitleTicker);
            handler.post(subtitleTicker);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // savePosition reads from player, so it must run before player.release() and before
            // player is cleared. playOnStart keeps player.getPlayWhenReady() so the next
            // initializePlayer hands the same value to player.setPlayWhenReady.
            savePosition();
            playOnStart = player.getPlayWhenReady();
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    /**
     * Pausing shows the stop overlay and title; tapping the overlay calls resumePlayback, which
     * hides both again. Both methods need a live player.
     */
    private void pausePlayback() {
        stopButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        player.setPlayWhenReady(false);
        player.getPlaybackState();
    }

    final void resumePlayback() {
        stopButton.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        player.setPlayWhenReady(true);
        player.getPlaybackState();
    }

    private void savePosition() {
        // A released player leaves the values releasePlayer saved.
        if (player == null) {
            return;
        }
        playbackPosition = player.getCurrentPosition();
        windowIndex = player.getCurrentMediaItemIndex();
        playWhenReady = player.getPlayWhenReady();
    }

    private void checkTrackSelection() {
        if (player == null) {
            return;
        }
        com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
        }
    }

    /**
     * Each player built in initializePlayer gets its own instance, as the anonymous subclass that
     * also handles errors, so a rebuilt player is never left without these callbacks.
     */
    class PlayerListener implements Player.Listener {

        @Override
        public void onTracksChanged(Tracks trackGroups) {
            checkTrackSelection();
            // The comparison is by reference, so each new Tracks instance the player reports
            // counts as a change and is remembered in lastTrackGroups.
            if (trackGroups != lastTrackGroups) {
                com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO);
                }
                lastTrackGroups = trackGroups;
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // IDLE and BUFFERING show the spinner, READY and ENDED hide it; any other state leaves
            // it as it is.
            switch (playbackState) {
                case Player.STATE_IDLE:
                case Player.STATE_BUFFERING:
                    bufferingIndicator.setVisibility(View.VISIBLE);
                    break;
                case Player.STATE_READY:
                    bufferingIndicator.setVisibility(View.GONE);
                    break;
                // STATE_ENDED calls player.seekTo(0L) before returnToMain. The history write that
                // returnToMain makes for sources 3, 4, 7 and 8 therefore runs after that call.
                case Player.STATE_ENDED:
                    bufferingIndicator.setVisibility(View.GONE);
                    player.seekTo(0L);
                    returnToMain();
                    break;
                default:
                    break;
            }
            checkTrackSelection();
        }
    }

    /**
     * Same self-restarting pattern, also cancelled in onDestroy. The logo hides once more than
     * 2500 ms have passed since lastInteractionTime while logoShown is set.
     */
    public void hideLogoAfterDelay() {
        logoTimer = new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {
                if (System.currentTimeMillis() - lastInteractionTime > 2500 && logoShown) {
                    logoView.setVisibility(View.GONE);
                    logoShown = false;
                }
            }

            public void onFinish() {
                hideLogoAfterDelay();
            }
        }.start();
    }

    /**
     * A null cue hides the line. Otherwise Html.fromHtml renders the cue, but joining it with the
     * padding strings calls toString, so markup is dropped and no styling survives. The text is
     * updated either way, but the view is made visible only while subtitlesEnabled holds.
     */
    public void showSubtitleCue(SubtitleCue cue) {
        if(cue==null){
            subtitleView.setVisibility(View.INVISIBLE);
        }else{
            subtitleView.setText("    "+Html.fromHtml(cue.content)+"    ");
            if(subtitlesEnabled) {
                subtitleView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Runs once per activity from onCreate: doInBackground copies and parses the subtitle file,
     * and onPostExecute on the main thread starts the ticker. It reads and writes subtitleView,
     * appState and subtitleFile of the enclosing activity.
     */
    @SuppressLint("StaticFieldLeak")
    public class SubtitleLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs on the background thread. The URL is opened twice. The first stream only feeds the
         * CharsetDetector, and a non-null result's getName() becomes appState.charset.
         * The second stream is read with that charset, or with the previous value when the result
         * is null.
         */
        protected Void loadSubtitles(Void... params) {
            try {
                // The copy always goes to sample.srt in the app's external files directory and is
                // overwritten on each load. A null directory or any I/O or parse failure lands in
                // the catch, which prints the trace and leaves subtitleFile as it was.
                File subtitleCopy = new File(getExternalFilesDir(null).getPath() + "/sample.srt");
                subtitleCopy.createNewFile();
                FileOutputStream fos = new FileOutputStream(subtitleCopy);
                // No charset is passed, so the copy is written in the platform default, UTF-8 on
                // Android, whatever charset the source used.
                OutputStreamWriter out = new OutputStreamWriter(fos);

                URL url = new URL(subtitleUrl);
                InputStream is = url.openStream();
                // BufferedInputStream gives the mark and reset support that
                // CharsetDetector.setText(InputStream) uses to look at the leading bytes.
                BufferedInputStream bis = new BufferedInputStream(is);
                android.icu.text.CharsetDetector detector = new android.icu.text.CharsetDetector();
                detector.setText(bis);
                android.icu.text.CharsetMatch encoding = detector.detect();
                bis.close();
                if (encoding != null) {
                    appState.charset = encoding.getName();
                }
                // Charset.forName throws for a null or unknown name; the catch absorbs it, and no
                // subtitles load.
                Charset charset = Charset.forName(appState.charset);
                InputStream in = url.openStream();
                BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(in, charset));
                String line;
                int i = 0;
                // The first line is replaced by the cue number "1"
                while ((line = bufferedreader.readLine()) != null) {
                    if (i == 0) {
                        out.append("1");
                    } else {
                        out.append(line);
                    }
                    // readLine strips line endings, so every line, the last included, is rewritten
                    // with CRLF whatever breaks the source used.
                    out.append("\r\n");
                    i++;
                }
                bufferedreader.close();
                out.close();
                in.close();
                fos.close();

                // The parser reads the rewritten copy, not the network stream; its result replaces
                // subtitleFile, which the ticker reads.
                InputStream inputStream = new FileInputStream(subtitleCopy);
                SubtitleParser subtitleParser = new SubtitleParser();
                subtitleFile = subtitleParser.parseFile("sample.srt", inputStream);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after loading. With a parsed file it clears the line and starts
         * the ticker; if no player exists yet, the ticker's first run stops without reposting, and
         * initializePlayer starts it again once the player is built.
         */
        protected void onSubtitlesLoaded(Void result) {
            try {
                if(subtitleFile!=null) {
                    subtitleView.setText("");

                    handler.post(subtitleTicker);
                }
            } catch (Exception e) {
            }
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadSubtitles(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onSubtitlesLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            // Clears the subtitle line on the main thread before the background load starts.
            subtitleView.setText("");
            super.onPreExecute();
        }
    }

    /**
     * A 3 s timer with 1 s ticks that restarts itself on finish, so the polling ends only when
     * onDestroy cancels it. The bar hides on the first tick more than 2000 ms after the last
     * volume change, so it stays up about 2 to 3 s.
     */
    public void hideVolumeAfterDelay() {
        volumeTimer = new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {
                if (System.currentTimeMillis() - lastInteractionTime > 2000 && volumeVisible) {
                    volumeLayout.setVisibility(View.INVISIBLE);
                    volumeVisible = false;
                }
            }

            public void onFinish() {
                hideVolumeAfterDelay();
            }
        }.start();
    }

    /**
     * Playback is stopped and the position saved only for sources 3, 4, 7 and 8, the same set
     * saveHistory handles. This also needs a current item and a live player. Sources without a
     * case below leave level as it was.
     */
    public void returnToMain() {
        exiting = false;

        if (appState.currentItem != null && player!=null) {
            if (appState.menuId == 3 || appState.menuId == 4 || appState.menuId == 7 || appState.menuId == 8) {
                player.setPlayWhenReady(false);
                player.getPlaybackState();
                saveHistory();
            }
        }

        // Moving to proper listing
        switch (appState.menuId) {
            // Source 1 returns to level 2 when seriesResult is 0 and to level 4 otherwise. Sources
            // 3 and 4 also branch on fromSearch, e.g. source 4 reached from search goes to level
            // 5, otherwise to level 6.
            case 1:
                if (appState.seriesResult == 0) {
                    appState.level = 2;
                } else {
                    appState.level = 4;
                }
                break;
            case 2:
                appState.level = 3;
                break;
            case 3:
                if (appState.fromSearch) {
                    appState.level = 3;
                } else {
                    appState.level = 4;
                }
                break;
            case 4:
                if (appState.fromSearch) {
                    appState.level = 5;
                } else {
                    appState.level = 6;
                }
                break;
            case 5:
                appState.level = 4;
                break;
            case 7:
                appState.level = 2;
                break;
            case 8:
                appState.level = 3;
                break;
            case 9:
                appState.level = 4;
                break;
            default:
                break;
        }
        // MainActivity gets flag_init "0" and this activity finishes, so Back does not lead back
        // to the player; the player is released by onPause or onStop as the activity goes away.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("flag_init", "0");
        startActivity(intent);
        finish();
    }

    /**
     * The position is stored, also 0, which the end of the stream leaves after its rewind, so a
     * finished item resumes from the start. It is also written back into currentItem, which
     * initializePlayer parses on the next play. Each source updates the row when one exists
     * for the id, else inserts one.
     */
    public void saveHistory() {
        if (player.getCurrentPosition() >= 0) {

            String offset = String.valueOf(player.getCurrentPosition());
            appState.currentItem.setSeek(offset);

            VodSeekDao vodSeekDao;
            SeriesSeekDao seriesSeekDao;
            OndemandSeekDao ondemandSeekDao;
            String streamID = String.valueOf(appState.currentItem.getId());
            switch (appState.menuId) {
                case 3:
                    vodSeekDao = new VodSeekDao(this);
                    List<VodSeek> vodSeeks = vodSeekDao.getSeeks(streamID);
                    if (vodSeeks.size() > 0) {
                        vodSeekDao.updateSeek(streamID, offset);
                    } else {
                        VodSeek vodSeek = new VodSeek();
                        vodSeek.videoId = streamID;
                        vodSeek.name = appState.currentItem.getTitle();
                        vodSeek.seek = offset;
                        vodSeekDao.insertSeek(vodSeek);
                    }
                    break;
                case 4:
                    seriesSeekDao = new SeriesSeekDao(this);
                    List<SeriesSeek> seriesSeeks = seriesSeekDao.getSeeks(streamID);
                    if (seriesSeeks.size() > 0) {
                        seriesSeekDao.updateSeek(streamID, offset);
                    } else {
                        SeriesSeek seriesSeek = new SeriesSeek();
                        seriesSeek.videoId = streamID;
                        seriesSeek.name = appState.currentItem.getTitle();
                        seriesSeek.seek = offset;
                        seriesSeekDao.insertSeek(seriesSeek);
                    }
                    break;
                case 7:
                    ondemandSeekDao = new OndemandSeekDao(this);
                    List<OndemandSeek> ondemandSeeks = ondemandSeekDao.getSeeks(streamID);
                    if (ondemandSeeks.size() > 0) {
                        ondemandSeekDao.updateSeek(streamID, offset);
                    } else {
                        OndemandSeek ondemandSeek = new OndemandSeek();
                        ondemandSeek.videoId = streamID;
                        ondemandSeek.name = appState.currentItem.getTitle();
                        ondemandSeek.seek = offset;
                        ondemandSeekDao.insertSeek(ondemandSeek);
                    }
                    break;
                case 8:
                    // Source 8 writes to the same ondemand table as source 7, so its ids are
                    // offset by 10000: source 8 id 42 is stored as "10042" and does not share a
                    // row with source 7 id 42.
                    streamID = String.valueOf(10000 + Integer.parseInt(streamID));
                    ondemandSeekDao = new OndemandSeekDao(this);
                    List<OndemandSeek> ondemandSeeks2 = ondemandSeekDao.getSeeks(streamID);
                    if (ondemandSeeks2.size() > 0) {
                        ondemandSeekDao.updateSeek(streamID, offset);
                    } else {
                        OndemandSeek ondemandSeek2 = new OndemandSeek();
                        ondemandSeek2.videoId = streamID;
                        ondemandSeek2.name = appState.currentItem.getTitle();
                        ondemandSeek2.seek = offset;
                        ondemandSeekDao.insertSeek(ondemandSeek2);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private SubtitleLoadTask subtitleLoadTask;
    private TextView subtitleView;

    /**
     * Posted on the main-thread handler, so it reads the player on the thread that uses it. Cues
     * are scanned in the iteration order of captions: with cues at 1000-2000 and 3000-4000 ms,
     * position 3500 hides on the first and shows the second, 2500 leaves the line hidden, and 500
     * changes nothing. subtitleFile must be non-null whenever this runs, which both posting sites
     * check.
     */
    private Runnable subtitleTicker=new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                if (player.getPlayWhenReady()) {
                    long currentPosition = player.getCurrentPosition();
                    for (SubtitleCue cue : subtitleFile.captions.values()) {
                        if (currentPosition >= cue.start.milliseconds && currentPosition <= cue.end.milliseconds) {
                            showSubtitleCue(cue);
                            break;
                        }else if(currentPosition>cue.end.milliseconds){
                            showSubtitleCue(null);
                        }
                    }
                }
                // Reposting every 100 ms continues while paused too. The loop stops only when
                // player is null at the time it runs, as after releasePlayer, until
                // initializePlayer posts it again.
                handler.postDelayed(this, 100);
            }
        }
    };

    @Override
    public void onClick(View v) {

    }

    /**
     * Order matters here: the content view is set before any findViewById, dataSourceFactory
     * exists before onStart or onResume calls initializePlayer, and loadCurrentItem runs before
     * mediaUrl is tested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A fresh start plays from index 0; a recreated activity restores the keys
        // onSaveInstanceState wrote. The progressive branch of initializePlayer still replaces the
        // position with the item's stored seek.
        if (savedInstanceState == null) {
            playWhenReady = true;
            windowIndex = 0;
            playbackPosition = 0L;
        } else {
            playWhenReady = savedInstanceState.getBoolean("play_when_ready");
            windowIndex = savedInstanceState.getInt("window");
            playbackPosition = savedInstanceState.getLong("position");
        }
        playOnStart = true;
        bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();

        // DefaultBandwidthMeter implements TransferListener, so the cast lets it measure every
        // transfer made through this factory.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (com.google.android.exoplayer2.upstream.TransferListener) bandwidthMeter);
        playerWindow = new Timeline.Window();

        bufferingIndicator = (ProgressBar) findViewById(R.id.progress_bar);
        stopButton = (ImageView) findViewById(R.id.imgStop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resumePlayback();
            }
        });
        subtitleView = (TextView) findViewById(R.id.subTitle);
        messageView = (TextView) findViewById(R.id.msgTextView);
        titleView = (TextView) findViewById(R.id.movieTitle);
        titleView.setVisibility(View.INVISIBLE);
        optionLayout = (LinearLayout) findViewById(R.id.optionLayout);
        optionLayout.setVisibility(View.INVISIBLE);
        optionListView = (ListView) findViewById(R.id.optionListView);
        // Row sizes depend on the list's laid-out size, so the option group and adapter are built
        // in the first layout pass; the listener removes itself, so this runs once and
        // optionGroups holds a single closed-caption group. Each row is a tenth of the list
        // height, e.g. 600 px gives 60 px rows.
        optionListView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressLint("ResourceAsColor")
                    @Override
                    public void onGlobalLayout() {
                        int itemWidth = optionListView.getWidth();
                        int itemHeight = optionListView.getHeight() / 10;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            optionListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            optionListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        NamedList captionGroup = new NamedList();
                        captionGroup.setName(getResources().getString(R.string.lbl_closed_caption));
                        ArrayList<String> visibilityItems = new ArrayList<String>();
                        visibilityItems.add(getResources().getString(R.string.lbl_val_on));
                        visibilityItems.add(getResources().getString(R.string.lbl_val_off));
                        captionGroup.setValues(visibilityItems);
                        optionGroups.add(captionGroup);
                        optionAdapter = new OptionAdapter(getApplicationContext(), optionGroups);
                        optionAdapter.setItemSize(itemWidth, itemHeight);
                        optionListView.setAdapter(optionAdapter);
                    }
                }
        );
        volumeLayout = (LinearLayout) findViewById(R.id.volumeLayout);
        volumeLayout.setVisibility(View.INVISIBLE);
        volumeBar = (ProgressBar) findViewById(R.id.volumeProgressbar);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bar uses the music stream's own scale, so its progress maps one to one onto
        // setStreamVolume in adjustVolume.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        hideVolumeAfterDelay();

        loadCurrentItem();
        showMessage(false, "");

        // An empty URL shows No Data and skips the subtitle load; the lifecycle methods still
        // build a player afterwards.
        if (mediaUrl.equals("")) {
            this.hasData = false;
            showMessage(true, "No Data");
        } else {
            this.hasData = true;

            subtitleView.setVisibility(View.INVISIBLE);
            // Only a non-null URL accepted by AppInfo.hasExtension for ".srt" starts the
            // background load; the subtitle view stays hidden until a cue shows it.
            if (subtitleUrl != null) {
                if (AppInfo.hasExtension(subtitleUrl, ".srt")) {

                    subtitleLoadTask = new SubtitleLoadTask();
                    subtitleLoadTask.execute();

                }
            }
        }
        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {

                    }
                });

        hideLogoAfterDelay();

        playButton = (ImageButton) findViewById(R.id.exo_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resumePlayback();
            }
        });
        pauseButton = (ImageButton) findViewById(R.id.exo_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pausePlayback();
            }
        });

        subtitleButton = (ImageView) findViewById(R.id.exo_subtitle);
        // Flips subtitlesEnabled and swaps the icon, st2 while off and st1 while on; the option
        // panel's value index is not changed here, so the two controls can show different states.
        subtitleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (subtitlesEnabled) {
                    subtitleButton.setImageDrawable(getResources().getDrawable(R.drawable.st2));
                    subtitleView.setVisibility(View.INVISIBLE);
                    subtitlesEnabled = false;
                } else {
                    subtitleButton.setImageDrawable(getResources().getDrawable(R.drawable.st1));
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitlesEnabled = true;
                }
            }
        });

        // Sources 22, 5 and 2 hide the play, pause and subtitle buttons, and source 12 applies the
        // same rule to the item's pid; for source 12 the second block decides the final state.
        if (appState.menuId == 22 || appState.menuId == 5 || appState.menuId == 2) {
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
            subtitleButton.setVisibility(View.INVISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
            subtitleButton.setVisibility(View.VISIBLE);
        }

        if (appState.menuId == 12) {
            if (appState.currentItem.getPid() == 22 || appState.currentItem.getPid() == 5 || appState.currentItem.getPid() == 2) {
                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                subtitleButton.setVisibility(View.INVISIBLE);
            } else {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
                subtitleButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                adjustVolume(true);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                adjustVolume(false);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                switch (controlMode) {
                    case 0:
                        adjustVolume(true);
                        break;
                    case 1:
                        // With the single group built in onCreate, this check keeps up/down from
                        // moving the group selection at all.
                        if (optionGroups.size() > 1) {
                            optionGroupIndex--;
                            moveOptionGroup();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                switch (controlMode) {
                    case 0:
                        adjustVolume(false);
                        break;
                    case 1:
                        if (optionGroups.size() > 1) {
                            optionGroupIndex++;
                            moveOptionGroup();
                        }
                        break;
                    default:
                        break;
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
            case KeyEvent.KEYCODE_BUTTON_L1:
                switch (controlMode) {
                    case 0:
                        // Seek back 30 seconds
                        player.seekTo(player.getCurrentPosition() - 30000L);
                        break;
                    case 1:
                        optionItemIndex--;
                        moveOptionItem();
                        break;
                    default:
                        break;
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
            case KeyEvent.KEYCODE_BUTTON_R1:
                switch (controlMode) {
                    case 0:
                        // Seek forward 30 seconds
                        player.seekTo(player.getCurrentPosition() + 30000L);
                        break;
                    case 1:
                        optionItemIndex++;
                        moveOptionItem();
                        break;
                    default:
                        break;
                }

                return true;
            default:
                return false;
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                switch (controlMode) {
                    case 0:
                        optionLayout.setVisibility(View.VISIBLE);
                        controlMode = 1;
                        break;
                    case 1:
                        optionLayout.setVisibility(View.INVISIBLE);
                        controlMode = 0;
                        break;
                    default:
                        break;
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                switch (controlMode) {
                    case 0:
                        // Select toggles play and pause in mode 0; in mode 1 it does nothing,
                        // since values already apply as left/right move through them.
                        if (player.getPlayWhenReady()) {
                            pausePlayback();
                        } else {
                            resumePlayback();
                        }
                        break;
                    case 1:
                        break;
                    default:
                        break;
                }

                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
                returnToMain();

                return true;
            default:
                return false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Util.SDK_INT threshold of 23 splits the lifecycle. At 23 or below the player is built in
        // onResume and released in onPause; above it, it is built in onStart and released in
        // onStop. onResume also builds it whenever player is null.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            initializePlayer();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // With the player released in onPause or onStop, the values saved then are written. The
        // keys match those read in onCreate.
        savePosition();
        outState.putBoolean("play_when_ready", playWhenReady);
        outState.putInt("window", windowIndex);
        outState.putLong("position", playbackPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logoTimer.cancel();
        volumeTimer.cancel();
    }
}
