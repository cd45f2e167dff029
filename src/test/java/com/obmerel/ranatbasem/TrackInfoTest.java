/*
 * Robolectric tests of the track info dialog, opened by passing the screen's onContextItemSelected
 * a menu item in group 6 whose id is the row position. A local HttpServer on a free port answers
 * /7.html with whatever the page field holds, so a test sets page before asking. loadPlaylist
 * replaces the list with a live stream at that server and a URL track. trackInfo waits for the
 * screen's pendingTask and then idles the main looper so the result reaches a dialog, whose
 * sections text reads, or null when hidden.
 */
package com.obmerel.ranatbasem;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Track info from the screen's context menu: asset and URL tracks read through the
 * MediaMetadataRetriever, a live stream's /7.html figures from a local server, cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected dialog texts join their lines with the platform separator.
     */
    private static final String NL = System.lineSeparator();
    private Audio31329 screen;
    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile String page;
    private String streamUrl;

    @Before
    public void setUp() throws Exception {
        // Launched with no intent, the screen shows its built-in list.
        screen = AppStart.launch(Audio31329.class, null).get();
        // A stream server whose status page is the field page
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The content length is the UTF-8 byte count, which is what is written.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 let the system pick a free port; the real one is read back for the stream URL.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Loads a playlist as the playlist manager hands one over: a live stream and a URL track. */
    private void loadPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
        expander.id = "Audio31329/playlist_0";
        // Parallel arrays, one entry per track: the stream at the local server, then a URL on port
        // 1 that only the metadata retriever stub knows.
        expander.setTracks(new String[] { streamUrl, "http://127.0.0.1:1/song.mp3" },
                new String[] { "Radio", "Web song" }, new String[] { "", "" },
                new String[] { "LIVE_STREAM", "URL" });
        Audio31329_PlaylistManager.setCurrentPlaylist(expander.build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        // Local broadcasts are delivered through the main looper, so the screen takes up the
        // playlist only once it is idled.
        shadowOf(getMainLooper()).idle();
    }

    /** Long-press row position, Track info; waits for the fetch and returns the dialog shown. */
    private Dialog trackInfo(int position) throws Exception {
        // The host prepares a managed dialog only when it creates it: drop the last track info dialog
        screen.removeDialog(2);
        // The item id is the row position; group 6 is the one the screen handles as Track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        if (screen.pendingTask != null) {
            // The fetch runs as a TrackInfoTask; the timeout keeps a stalled fetch from hanging
            // the test.
            screen.pendingTask.get(10, TimeUnit.SECONDS);
        }
        // Runs what the task posted back, which shows the result dialog.
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog section, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void metadataTracksShowTheirTagsAndHideEmptySections() throws Exception {
        // Every asset descriptor is the data source "asset"
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The shadow retriever keys metadata by data source, so these tags apply to every asset
        // track.
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "The Band");
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Sunrise", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The description comes from the item itself, not from a tag.
        assertEquals("A bright rising tone.", text(dialog, R.id.description_text));

        loadPlaylist();
        // This track's tags are keyed by its URL.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:1/song.mp3", METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:1/song.mp3", METADATA_KEY_YEAR, "1999");
        dialog = trackInfo(1);
        // No title tag: the item's own title
        assertEquals("Web song", text(dialog, R.id.title_text));
        assertEquals("Live", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws Exception {
        loadPlaylist();
        // The fields read as current 3, status 1, peak 5, max 32, unique 2, bitrate 128, then the
        // song title, which keeps its commas.
        page = "<html><body>3,1,5,32,2,128,Artist, Song, Part 2</body></html>";
        Dialog dialog = trackInfo(0);
        assertEquals("Radio" + NL + NL + "Artist, Song, Part 2", text(dialog, R.id.title_text));
        // Current and max make "3 of 32"; the unique count of 2 appears nowhere.
        assertEquals("Online" + NL + "Listeners: 3 of 32" + NL + "Peak listeners: 5" + NL
                + "Max listeners: 32" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void unreadableOrMissingStatusPageGivesTheItemsTitleOnly() throws Exception {
        loadPlaylist();
        // A short page, a figure that is no number, then the server down
        for (String body : new String[] { "3,1,5", "<html><body>3,1,x,32,2,128,Song</body></html>", null }) {
            page = body;
            if (body == null) {
                // With the server stopped, the fetch cannot connect at all.
                server.stop(0);
            }
            Dialog dialog = trackInfo(0);
            // Each failure leaves only the item's own title, with no figures section.
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // Background work is queued instead of run, so the fetch is still pending when the
        // progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        TrackInfoTask task = screen.pendingTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        progress.cancel();
        // The queued work runs only after the cancel, so the task finds itself cancelled.
        queued.forEach(Runnable::run);
        shadowOf(getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTask);
        assertFalse(progress.isShowing());
        // No result dialog followed: the progress dialog is still the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
