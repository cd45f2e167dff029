/*
 * Tests for the playlist manager's LOAD, EXPAND, SAVE and CANCEL requests, for how the screen
 * loads a saved playlist or expands its resources on opening, and for Playlist navigation, the
 * playlist file round trip and AudioItem parcelling. A receiver registered by listen appends each
 * manager broadcast, as its action suffix plus any STATUS extra, to heard. run and
 * runScreenRequests clear heard, do the work, and return what was heard as one space-separated
 * string that the tests compare exactly. setUp resets AppStart and the static current playlist so
 * that no test sees another's broadcast manager or playlist.
 */
package com.obmerel.ranatbasem;

import static com.obmerel.ranatbasem.Playlist.AdvanceReason.COMPLETED;
import static com.obmerel.ranatbasem.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.obmerel.ranatbasem.Playlist.PlaylistLoader;
import com.obmerel.ranatbasem.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * M prefixes the manager's actions and broadcasts; X prefixes its extras.
     */
    private static final String M = "com.obmerel.ranatbasem.Audio31329.PlaylistManager.";
    private static final String X = "com.obmerel.ranatbasem.PlaylistManager.extra.";
    private static final String FILE = "Audio31329_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 ms, one day; the freshness tests place file times a minute either side
     * of it.
     */
    private static final long DAY = 86400000L;

    private Application app;
    private final StringBuilder heard = new StringBuilder();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The broadcast manager and the current playlist are static: start each test afresh
        AppStart.reset();
        Audio31329_PlaylistManager.setCurrentPlaylist(null);
        listen();
    }

    /** Hears the manager's broadcasts, on the current broadcast manager. */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        // All five manager broadcasts are heard, so an unexpected extra broadcast fails the exact
        // string comparisons.
        for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(M + "broadcast." + a);
        }
        // An IntentFilter matches an intent only if the filter holds every category the intent
        // carries, so the default category is added to let such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // The offset skips M plus "broadcast.", which is 10 characters, leaving for
                // example "PLAYLIST_NOT_LOADED", then ":STALE" when a status is present.
                heard.append(' ').append(intent.getAction().substring(M.length() + 10))
                        .append(status != null ? ":" + status : "");
            }
        }, filter);
    }

    /** A playlist of n asset tracks, built as the manager builds one. */
    private static Playlist tracks(int n) {
        // The file names also serve as the titles and descriptions passed to withResources.
        String[] files = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistExpander("Audio31329/playlist_0", "Audio31329")
                .withResources(files, files, files, types).build();
    }

    private void writeFile(int n, long madeAtMillis) throws Exception {
        PlaylistLoader saver = new PlaylistLoader(tracks(n));
        // loadedAtMillis is set by hand so that a test chooses how old the saved file looks.
        saver.loadedAtMillis = madeAtMillis;
        saver.save(app, FILE);
    }

    private Intent request(String action) {
        return new Intent(M + "action." + action, null, app, Audio31329_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE);
    }

    private String run(Intent intent) {
        // Each call builds a new manager, so no state carries over between requests.
        return run(Robolectric.buildIntentService(Audio31329_PlaylistManager.class).create().get(), intent);
    }

    /** Runs the request on the manager; gives the broadcasts heard, e.g. "PLAYLIST_NOT_LOADED:STALE". */
    private String run(Audio31329_PlaylistManager manager, Intent intent) {
        heard.setLength(0);
        // onHandleIntent runs synchronously; idling the main looper then delivers the local
        // broadcasts the request sent.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return heard.toString().trim();
    }

    /** Runs the requests the screen started, as the system would; gives the broadcasts heard. */
    private String runScreenRequests() {
        heard.setLength(0);
        AppStart.runServices();
        return heard.toString().trim();
    }

    /** The screen on the real services, its requests not yet run; it brings a fresh broadcast manager. */
    private ActivityController<Audio31329> openScreen() {
        ActivityController<Audio31329> screen = AppStart.open(Audio31329.class, null);
        listen();
        return screen;
    }

    private static int listSize(ActivityController<Audio31329> screen) {
        // The row count comes from the adapter, which is what the screen shows.
        return screen.get().recyclerView.getAdapter().getItemCount();
    }

    @Test
    public void screenWithoutFileShowsResourceTracks() {
        ActivityController<Audio31329> screen = openScreen();
        assertEquals(app.getResources().getStringArray(R.array.Audio31329_track_files).length, listSize(screen));
        // With no saved file the screen shows the resource tracks and runs no manager request that
        // broadcasts.
        assertEquals("", runScreenRequests());
    }

    @Test
    public void screenLoadsFreshFileElseExpandsResources() throws Exception {
        writeFile(2, System.currentTimeMillis());
        ActivityController<Audio31329> screen = openScreen();
        // A fresh file with 2 tracks is loaded and then saved, and the screen shows those 2 rows.
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", runScreenRequests());
        assertEquals(2, listSize(screen));
        screen.pause().stop().destroy();
        // Requests left over from closing the screen are run so that none of them is heard after
        // the next openScreen.
        runScreenRequests();

        // A file one day and one minute old is reported STALE; the resources are expanded to 3
        // tracks and saved, and a plain LOAD afterwards finds the saved file fresh.
        writeFile(2, System.currentTimeMillis() - DAY - 60000);
        screen = openScreen();
        assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_EXPANDED PLAYLIST_SAVED", runScreenRequests());
        assertEquals(3, listSize(screen));
        assertEquals("PLAYLIST_LOADED", run(request("LOAD")));
    }

    @Test
    public void refreshReexpandsAndLeavingTheScreenSaves() throws Exception {
        writeFile(2, System.currentTimeMillis());
        ActivityController<Audio31329> screen = openScreen();
        runScreenRequests();
        // Refresh re-expands the resources over the 2 loaded tracks and saves the result.
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.refresh));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", runScreenRequests());
        assertEquals(3, listSize(screen));
        // The file is deleted so the LOAD below can succeed only if leaving the screen saved it
        // again.
        assertTrue(app.deleteFile(FILE));
        screen.pause().stop();
        assertEquals("PLAYLIST_SAVED", runScreenRequests());
        assertEquals("PLAYLIST_LOADED", run(request("LOAD")));
        assertEquals(3, Audio31329_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void managerLoadIsFreshForOneDayAndReportsFailures() throws Exception {
        // With no file yet, LOAD reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(request("LOAD")));
        // One minute less than a day old is still fresh, and readStatus reports FRESH.
        writeFile(2, System.currentTimeMillis() - DAY + 60000);
        assertEquals("PLAYLIST_LOADED", run(request("LOAD")));
        assertEquals(PlaylistStatus.FRESH, Audio31329_PlaylistManager.readStatus(app));
        // A file dated a minute in the future is reported STALE, while a maximum age of 0 lets the
        // same file load.
        writeFile(2, System.currentTimeMillis() + 60000);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", run(request("LOAD")));
        assertEquals("PLAYLIST_LOADED", run(request("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 0L)));

        // The file is cut off inside its items array, so parsing fails with ERROR_LOADING.
        FileOutputStream out = app.openFileOutput(FILE, 0);
        out.write("{\"items\":[".getBytes());
        out.close();
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", run(request("LOAD")));
        // An empty file name produces an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR:ERROR_LOADING", run(request("LOAD").putExtra(X + "FILENAME", "")));

        Audio31329_PlaylistManager manager =
                Robolectric.buildIntentService(Audio31329_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand on the same instance that then handles LOAD, and that
        // LOAD reports CANCELLED_LOADING.
        manager.onStartCommand(request("CANCEL"), 0, 1);
        assertEquals("ERROR:CANCELLED_LOADING", run(manager, request("LOAD")));
    }

    @Test
    public void managerExpandsAndSaves() {
        Intent expand = request("EXPAND").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio31329_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio31329_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio31329_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio31329_track_types);
        // With no current playlist, EXPAND fails with ERROR_EXPANDING and SAVE with ERROR_SAVING.
        assertEquals("ERROR:ERROR_EXPANDING", run(expand));
        assertEquals("ERROR:ERROR_SAVING", run(request("SAVE")));

        Audio31329_PlaylistManager.setCurrentPlaylist(tracks(1));
        // Expanding the one-track playlist keeps its id, takes titles from the resource arrays
        // ("Evening Chime" at 1), saves, and leaves neither the saving nor the loading flag set.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand));
        assertFalse(Audio31329_PlaylistManager.isSaving(app) || Audio31329_PlaylistManager.isLoading(app));
        Playlist expanded = Audio31329_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio31329/playlist_0", expanded.id);
        assertEquals("Evening Chime", expanded.getItem(1).title);

        Audio31329_PlaylistManager.setCurrentPlaylist(tracks(5));
        // Saving 5 tracks and loading them back yields 5, so LOAD reads what SAVE wrote.
        assertEquals("PLAYLIST_SAVED", run(request("SAVE")));
        assertEquals("PLAYLIST_LOADED", run(request("LOAD")));
        assertEquals(5, Audio31329_PlaylistManager.getCurrentPlaylist().size());
    }

    /** Sets the index, steps (back for a null reason); gives the index, "stay i" when refused. */
    private static String step(Playlist p, int from, Playlist.AdvanceReason reason) {
        p.setCurrentIndex(from);
        // next reports false when it refuses to move, and the helper then prints "stay" before the
        // unchanged index.
        boolean moved = reason != null ? p.next(reason) : p.previous();
        return (moved ? "" : "stay ") + p.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousAtBothEnds() {
        Playlist p = tracks(3);
        // In each mode a manual next from 2 wraps only under ALL_TRACKS and previous from 0 wraps
        // only under ALL_TRACKS. A completion from 1 stays on 1 under ONE_TRACK yet counts as a
        // move, and goes to 2 otherwise.
        for (RepeatMode mode : RepeatMode.values()) {
            p.repeatMode = mode;
            boolean all = mode == RepeatMode.ALL_TRACKS;
            assertEquals(all ? "0" : "stay 2", step(p, 2, MANUAL));
            assertEquals(all ? "2" : "stay 0", step(p, 0, null));
            assertEquals(mode == RepeatMode.ONE_TRACK ? "1" : "2", step(p, 1, COMPLETED));
        }
        // From -1, with no current track, next goes to 0 and previous goes to 2.
        assertEquals("0", step(p, -1, MANUAL));
        assertEquals("2", step(p, -1, null));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Under shuffle, steps follow the order 2, 0, 1. Next from 2 gives 0, next from 1 wraps to
        // 2, and previous from 2 wraps to 1.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        assertEquals("0", step(p, 2, MANUAL));
        assertEquals("2", step(p, 1, MANUAL));
        assertEquals("1", step(p, 2, null));
        // With repeat OFF, next from 1, the order's last entry, and previous from 2, its first,
        // are both refused.
        p.repeatMode = RepeatMode.OFF;
        assertEquals("stay 1", step(p, 1, MANUAL));
        assertEquals("stay 2", step(p, 2, null));

        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        // Sorted, the shuffled order must be exactly 0, 1, 2, so each index appears once.
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
    }

    @Test
    public void playlistFileRoundTrip() throws Exception {
        Playlist p = tracks(2);
        p.name = "N";
        p.repeatMode = RepeatMode.ONE_TRACK;
        // Item 1 becomes a live stream with an artist, so the round trip covers fields the asset
        // items leave unset.
        AudioItem live = p.items.get(1);
        live.uri = "http://127.0.0.1/live";
        live.trackType = AudioItem.TrackType.LIVE_STREAM;
        live.artist = "A";
        p.loadedAtMillis = 1234L;
        new PlaylistLoader(p).save(app, FILE);

        PlaylistLoader loader = new PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(PlaylistLoader.LoaderState.COMPLETE, loader.state);
        Playlist q = new Playlist(loader, app);
        // Comparing two lists checks every field in one assertion; items compare by
        // AudioItem.equals.
        assertEquals(Arrays.asList(p.id, p.folder, p.name, p.source, p.advanceMode, p.shuffleMode,
                        p.repeatMode, p.items, p.shuffleOrder),
                Arrays.asList(q.id, q.folder, q.name, q.source, q.advanceMode, q.shuffleMode,
                        q.repeatMode, q.items, q.shuffleOrder));

        // Saving the loaded playlist again keeps the time it was made
        new PlaylistLoader(q).save(app, FILE);
        loader = new PlaylistLoader();
        loader.load(app, FILE);
        // 1234 is the time set before the first save, so the second save kept it instead of
        // writing a new one.
        assertEquals(1234L, loader.loadedAtMillis);
    }

    @Test
    public void audioItemParcelRoundTripAndSameItem() {
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "T", null, AudioItem.TrackType.URL);
        item.album = "B";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position is moved back to 0 because writing left it at the end of the data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item, copy);
        assertEquals("B", copy.album);

        // A leading space and a trailing slash still count as the same item; an item compared with
        // null does not.
        copy.uri = " http://127.0.0.1/a.mp3/";
        assertTrue(AudioItem.isSameItem(item, copy));
        assertFalse(AudioItem.isSameItem(item, null));
        // A URL track is downloadable and a live-stream track is not.
        assertTrue(item.isDownloadable());
        copy.trackType = AudioItem.TrackType.LIVE_STREAM;
        assertFalse(copy.isDownloadable());
    }
}
