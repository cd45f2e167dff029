/*
 * Robolectric tests that drive playback from the Audio31329 screen and check AudioService state
 * and the screen's texts and visibilities. Each screen test calls openScreen first, then uses tap,
 * click and complete, which call AppStart.runServices after each action so the service has handled
 * any intents the action started before anything is asserted. One test starts AudioService alone
 * with a play intent for a playlist it does not hold, and one test checks TimeUtils.formatTime on
 * its own. setUp gives every media source a 5000 ms duration, and tearDown ends whichever of the
 * screen and the service a test created.
 */
package com.obmerel.ranatbasem;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback from the screen and through AudioService's own intents. Every source plays 5 s under
 * ShadowMediaPlayer; the screen is bound to one AudioService (and AudioCacheService) by AppStart.launch,
 * and AppStart.runServices() hands the services their started intents, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix shared by the AudioService extra keys put on the hand-built PLAY intent.
     */
    private static final String EXTRA = "com.obmerel.ranatbasem.extra.";

    private Application app;
    private AudioService service;
    private AudioCacheService cache;
    private Audio31329 activity;
    private ActivityController<Audio31329> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(5000, 0) is a 5000 ms duration with no preparation delay, so a track's total
        // shows as "0:05" and complete() passes its end after 6 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
    }

    /** Launches the screen as the app starts it, and takes the services it is bound to. */
    private void openScreen() {
        screen = AppStart.launch(Audio31329.class, null);
        activity = screen.get();
        // Both services come from AppStart.services, keyed by class, so the test holds the same
        // instances the screen is bound to.
        service = (AudioService) AppStart.services.get(AudioService.class);
        cache = (AudioCacheService) AppStart.services.get(AudioCacheService.class);
    }

    /** The screen's receivers, and the service as onPlaylistLoaded's target, outlive a test until stopped. */
    @After
    public void tearDown() {
        // Both fields are checked for null because the playlist-load test creates only a service
        // and the formatTime test creates neither.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (service != null) {
            service.onDestroy();
        }
    }

    private void click(int id) {
        // runServices follows the click because the click only starts intents; without it the
        // service state asserted next would be stale.
        activity.findViewById(id).performClick();
        AppStart.runServices();
    }

    private void tap(int row) {
        // Calls the screen's row handler directly with a row index instead of touching the list.
        activity.onTrackClick(row);
        AppStart.runServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Plays the current track to its end. */
    private void complete() {
        // Idling 6 s of main-looper time runs past the 5 s duration so completion fires;
        // runServices then delivers whatever completion started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        AppStart.runServices();
    }

    private int index() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tapPlaysAndPauseBlinksSeekMovesPlayResumes() {
        openScreen();
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        // Row 1 is "Evening Chime"; its 5000 ms total formats as "0:05".
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Evening Chime", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // 600 ms into a pause the current time is expected to be INVISIBLE, the blink named by the
        // test.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, standing in for a user drag to 3000
        // ms, which shows as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        AppStart.runServices();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        // Play resumes the paused track where it is
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(1, index());
        // Checked with >= because the position can move forward once playback resumes.
        assertTrue(service.getCurrentPosition() >= 3000);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void nextPreviousRepeatShuffleAndStopFromTheScreen() {
        openScreen();
        tap(0);
        click(R.id.next);
        assertEquals(1, index());
        assertEquals("Evening Chime", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, index());
        assertTrue(service.isPlaying());

        // The first repeat click gives ONE_TRACK, so completing track 0 starts track 0 again.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        complete();
        assertEquals(0, index());
        assertTrue(service.isPlaying());

        // The second click gives ALL_TRACKS; completing row 2, the last of three, wraps to row 0.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tap(2);
        complete();
        assertEquals(0, index());
        assertTrue(service.isPlaying());

        click(R.id.indicator_shuffle);
        // shuffleOrder holds all three indices; next from its first entry is expected to land on
        // its second.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        assertEquals(3, order.size());
        tap(order.get(0));
        click(R.id.next);
        assertEquals((int) order.get(1), index());
        click(R.id.indicator_shuffle);

        // The third repeat click gives OFF, so completing the last row stops playback and leaves
        // the index at 2.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        tap(2);
        complete();
        assertTrue(service.isStopped());
        assertEquals(2, index());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        tap(1);
        // The Stop menu item is expected to drop the media entirely, resetting the current time to
        // "0:00".
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        AppStart.runServices();
        assertTrue(service.isStopped());
        assertFalse(service.hasMedia());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void urlsStreamCachedFilesPlayAndAnUnplayableTrackShowsTheError() throws IOException {
        openScreen();
        String[] urls = { "http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3", "http://127.0.0.1:9/c.mp3" };
        // The URLs are written straight into the service's playlist items, so no playlist file or
        // reload is involved.
        List<AudioItem> items = service.getPlaylist().items;
        for (int i = 0; i < 3; i++) {
            items.get(i).uri = urls[i];
            items.get(i).trackType = AudioItem.TrackType.URL;
        }
        // b.mp3 is downloaded into the screen's cache; its URL itself cannot be opened, nor can c.mp3's
        AudioCacheMap map = cache.cacheMap;
        // Only b.mp3 gets a file at the cache map's path, marked downloaded, so the service can
        // play it without opening its URL.
        File file = new File(map.createPath(urls[1]));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setItemPath(urls[1], file.getPath());
        map.setItemDownloaded(urls[1], true);
        // addException makes opening b.mp3 or c.mp3 by URL fail with an IOException; a.mp3 gets
        // none and streams.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[1]), new IOException("offline"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[2]), new IOException("offline"));

        tap(0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());

        tap(1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        // c.mp3 has neither a working URL nor a cached copy, so playback stops and the title shows
        // the error naming row 2, "Night Hum".
        tap(2);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.unable_to_play_track, "Night Hum"), text(R.id.track_title));
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItThenPlaysTheTrack() throws IOException {
        // Only the service is set up; no screen is open.
        service = Robolectric.setupService(AudioService.class);
        Resources res = app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio31329/playlist_0", "Audio31329");
        expander.setTracks(res.getStringArray(R.array.Audio31329_track_files),
                res.getStringArray(R.array.Audio31329_track_titles),
                res.getStringArray(R.array.Audio31329_track_descriptions),
                res.getStringArray(R.array.Audio31329_track_types));
        // The playlist is built from the resource arrays and saved under the file name the load
        // intent names.
        new Playlist.PlaylistLoader(expander.build()).save(app, "Audio31329_playlist.json");

        Intent load = Audio31329_PlaylistManager.createLoadIntent(app, "Audio31329_playlist.json");
        // The PendingIntent carries the manager's load intent, for the service to start when it
        // does not hold the requested playlist id.
        Intent play = new Intent("com.obmerel.ranatbasem.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio31329/playlist_0")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // The service stays stopped at first, because it must load the playlist before it can play
        // index 2.
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());

        // The load request the service started is taken from the shadow and run by hand, as the
        // system would run it.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        AppStart.runService(sent);

        // The index is not read back: a screen left open would sync the shared loaded playlist
        assertEquals("Audio31329/playlist_0", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Night Hum", service.getCurrentItem().title);
    }

    @Test
    public void formatTimeAtItsBoundaries() {
        // Sub-second parts are dropped, so 999 ms gives "0:00". Minutes are not padded until an
        // hour is reached, and 36061000 ms is 10 h 1 min 1 s, giving "10:01:01".
        assertEquals("0:00", TimeUtils.formatTime(999));
        assertEquals("0:59", TimeUtils.formatTime(59999));
        assertEquals("1:00", TimeUtils.formatTime(60000));
        assertEquals("59:59", TimeUtils.formatTime(3599999));
        assertEquals("1:00:00", TimeUtils.formatTime(3600000));
        assertEquals("10:01:01", TimeUtils.formatTime(36061000));
    }
}
