/*
 * Tests the download cache by sending intents straight to an AudioCacheService, as a screen or
 * notification would, and checking its entries, files, notification and broadcasts. A local
 * HttpServer serves the bytes, a receiver records every cache broadcast in seen, and
 * AppStart.runService(s) delivers the downloader and other services the cache starts. Each test
 * calls start() for one action, then runs the started services, then asserts. Order matters: setUp
 * must give each test a fresh broadcast manager before listen() registers on it, or broadcasts
 * heard in other tests would reach this receiver.
 */
package com.obmerel.ranatbasem;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.obmerel.ranatbasem.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The download cache: AudioCacheService's jobs through its intents and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * EX prefixes every extra's name; AC prefixes actions, which start() extends with "action.",
     * and broadcasts, which listen() extends with "broadcast.".
     */
    static final String EX = "com.obmerel.ranatbasem.extra.", AC = "com.obmerel.ranatbasem.AudioCache.";
    /**
     * 40000 zero bytes, the body sent for every path, HTML pages included.
     */
    static final byte[] AUDIO = new byte[40000];
    /**
     * sent opens once the first half of a /slow response is flushed; go lets its second half out.
     */
    final CountDownLatch sent = new CountDownLatch(1), go = new CountDownLatch(1);
    final List<Intent> seen = new ArrayList<>();
    HttpServer server;
    String base;
    Application app;
    AudioCacheService svc;
    ServiceController<AudioCacheService> controller;
    BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            seen.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception
    {
        // *.mp3 is audio, anything else an HTML page; /slow* waits after its first half.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The type depends only on the path's end, so "page.mp3.html" is served as text/html even
        // though it holds ".mp3".
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", p.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = ex.getResponseBody();
            if (p.startsWith("/slow"))
            {
                out.write(AUDIO, 0, 20000);
                out.flush();
                sent.countDown();
                // Waits at most 5 seconds, so a test that never opens go still lets the response
                // end.
                try { go.await(5, SECONDS); } catch (InterruptedException e) { }
                out.write(AUDIO, 20000, 20000);
            }
            else
                out.write(AUDIO);
            ex.close();
        });
        server.start();
        // Port 0 let the system pick a free port; the URL uses the one it picked.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        // Registers no map under each cache file name the tests use, as at 721 before a load, so
        // no map from an earlier test is found under them.
        for (String f : new String[] { "audio_cache.dat", "Audio31329_cache.dat", "old.dat" })
            AudioCacheService.registerCacheMap(f, null);
        // AsyncTasks then run their background work at once on the calling thread; their results
        // still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The broadcast manager outlives a test: a fresh one drops receivers other tests left.
        AppStart.reset();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        svc = controller.get();
        // Must follow AppStart.reset(), which replaced the broadcast manager this registers on.
        listen();
    }

    /** Hears the cache's broadcasts, on the current broadcast manager. */
    void listen()
    {
        IntentFilter filter = new IntentFilter();
        // Lets the filter match broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED SAVED CANCELLED".split(" "))
            filter.addAction(AC + "broadcast." + a);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // Destroys the service before stopping the server, which stop(0) does without waiting.
        controller.destroy();
        server.stop(0);
    }

    void idle()
    {
        // Local broadcasts and posted results are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void start(String action, String extra, String value)
    {
        // Every action goes with one string extra, and start id 1.
        svc.onStartCommand(new Intent(AC + "action." + action).putExtra(EX + extra, value), 0, 1);
        idle();
    }

    /**
     * Absent extras join as "null": a + "nullnull" means only FROM_URI was set,
     * "nullnullaudio_cache.dat" only FILENAME.
     */
    List<String> seen(String name)
    {
        List<String> uris = new ArrayList<>();
        for (Intent i : seen)
            if (i.getAction().endsWith("." + name))
                uris.add(i.getStringExtra(EX + "FROM_URI") + i.getStringExtra(EX + "FILE") + i.getStringExtra(EX + "FILENAME"));
        return uris;
    }

    @Test
    public void downloadQueuesOncePinsAndCountsDownloadsThenFindsFileInCache() throws Exception
    {
        String a = base + "a.mp3", b = base + "b.mp3";
        start("DOWNLOAD", "FROM_URI", a);
        start("DOWNLOAD", "FROM_URI", a);
        start("DOWNLOAD", "FROM_URI", b);
        // peek leaves the intent queued for 669; the downloader is asked to accept only audio.
        assertEquals("audio/*", shadowOf(app).peekNextStartedService().getStringExtra(EX + "ACCEPT_HEADER"));
        // The test expects the repeated request for a to add nothing: two started intents, one at
        // 669 and one at 678, and none left at 680.
        AppStart.runService(shadowOf(app).getNextStartedService());
        CacheItem item = svc.getItem(a);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(svc.getItemPath(a)).toPath()));
        Notification n = shadowOf(svc.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
        // Progress equals the maximum, 40000 of 40000: the whole body arrived.
        assertEquals(AUDIO.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(AUDIO.length, n.extras.getInt(Notification.EXTRA_PROGRESS));
        // The service stays in the foreground while b still waits, and leaves it at 679 once b is
        // done.
        assertFalse(shadowOf(svc).isForegroundStopped());
        AppStart.runService(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of(a + "nullnull", b + "nullnull"), seen("DOWNLOADED"));

        // A file found in the cache stays counted: asked for again, it is found again.
        start("DOWNLOAD", "FROM_URI", a);
        start("DOWNLOAD", "FROM_URI", a);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheState.READY, svc.getItem(a).state);
        assertTrue(svc.hasFile(a));
        assertEquals(2, seen("ALREADY_IN_CACHE").size());
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheEntry() throws Exception
    {
        String a = base + "a.mp3";
        start("DOWNLOAD", "FROM_URI", a);
        AppStart.runServices();
        File file = new File(svc.getItemPath(a));
        // Asks again for the downloaded file before deleting it; the entry stays after DELETE,
        // READY and unpinned, with its file gone.
        start("DOWNLOAD", "FROM_URI", a);
        start("DELETE", "FROM_URI", a);
        assertFalse(file.exists());
        assertFalse(svc.hasFile(a));
        assertFalse(svc.getItem(a).pinned);
        assertEquals(CacheState.READY, svc.getItem(a).state);
        assertEquals(List.of(a + "nullnull"), seen("DELETED"));
    }

    @Test
    public void saveCacheThenLoadCacheKeepsEntries() throws Exception
    {
        String a = base + "a.mp3";
        // An entry built by hand with every field set, beside b, which is queued and has no path.
        svc.setItemStateWithSize(a, 5, CacheState.DOWNLOADED);
        svc.setItemPinned(a, true);
        svc.setDownloaded(a, true);
        svc.cacheMap.setItemPath(a, svc.cacheMap.createPath(a));
        svc.setItemState("b", CacheState.QUEUED);
        start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        AppStart.runServices();
        assertEquals(List.of("nullnullaudio_cache.dat"), seen("SAVED"));

        // Drops the saved map so LOAD_CACHE must read the file; assertNotSame then checks a new
        // map was made.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        AppStart.runServices();
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertNotSame(svc.cacheMap, loaded);
        CacheItem item = loaded.getItem(a);
        // One list so a failure shows all four fields at once.
        assertEquals(List.of(CacheState.DOWNLOADED, 5, true, true), List.of(item.state, item.size, item.pinned, item.downloaded));
        assertEquals(svc.getItemPath(a), loaded.getItemPath(a));
        assertEquals(CacheState.QUEUED, loaded.getState("b"));
    }

    @Test
    public void screenBindSwitchesToAudioCacheAndMergesThenDeletesOldFile() throws Exception
    {
        AudioCacheMap old = new AudioCacheMap(9, null);
        old.setItemState("old", CacheState.DOWNLOADED);
        File oldFile = app.getFileStreamPath("Audio31329_cache.dat");
        // The entry sits in a file under the old name, which the screen's cache should take in.
        old.writeTo(oldFile);
        // The screen's own cache, which it binds; its broadcasts go to the screen's fresh broadcast manager.
        ActivityController<Audio31329> screen = AppStart.open(Audio31329.class, null);
        svc = (AudioCacheService) AppStart.services.get(AudioCacheService.class);
        listen();
        // Set before the services run, to show that the merge keeps the current map's entries.
        svc.setItemState("kept", CacheState.QUEUED);
        AppStart.runServices();
        assertEquals("audio_cache.dat", svc.currentFile);
        assertSame(svc.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertEquals(CacheState.DOWNLOADED, svc.cacheMap.getState("old"));
        assertEquals(CacheState.QUEUED, svc.cacheMap.getState("kept"));
        assertFalse(oldFile.exists());
        // The old file is gone and also recorded as not found.
        assertTrue(AudioCacheService.isNotFound(app, "Audio31329_cache.dat"));
        assertEquals(List.of("nullnullAudio31329_cache.dat"), seen("LOADED"));
        // Takes the screen through the rest of its lifecycle so it does not outlive the test.
        screen.pause().stop().destroy();
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception
    {
        String a = base + "a.mp3";
        // The download is queued while old.dat is the current cache, then the cache switches back
        // before it runs.
        svc.switchCache("old.dat", false);
        start("DOWNLOAD", "FROM_URI", a);
        svc.switchCache("audio_cache.dat", false);
        AppStart.runServices();
        // The result goes to old.dat, read back from disk below, not to the current map.
        assertFalse(svc.isCached(a));
        AudioCacheMap old = new AudioCacheMap(9, null);
        old.readFrom(app.getFileStreamPath("old.dat"));
        assertEquals(CacheState.DOWNLOADED, old.getState(a));
        assertTrue(old.getItem(a).pinned);
        assertTrue(new File(old.getItemPath(a)).exists());
        assertEquals(List.of(a + "nullnull"), seen("DOWNLOADED"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void downloadErrorsWithoutNetworkUnreachableOrHtml() throws Exception
    {
        String a = base + "a.mp3", page = base + "page.mp3.html";
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network no downloader is started and nothing is cached.
        shadowOf(cm).setActiveNetworkInfo(null);
        start("DOWNLOAD", "FROM_URI", a);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(svc.isCached(a));

        shadowOf(cm).setActiveNetworkInfo(network);
        // Binding and then closing the socket gives a port where nothing listens, so connecting is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String gone = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3";
        closed.close();
        start("DOWNLOAD", "FROM_URI", gone);
        start("DOWNLOAD", "FROM_URI", page);
        AppStart.runServices();
        for (String u : new String[] { gone, page })
        {
            assertEquals(CacheState.ERROR, svc.getItem(u).state);
            assertFalse(new File(svc.getItemPath(u)).exists());
        }
        List<String> errors = seen("ERROR");
        assertEquals(2, errors.size());
        // The downloader's message goes under ERROR_MESSAGE, the page under FILE.
        assertEquals("null" + page + "null", errors.get(1));
        // Keeps the last ERROR intent heard.
        Intent error = seen.stream().filter(i -> i.getAction().endsWith(".ERROR")).reduce((x, y) -> y).get();
        assertTrue(error.getStringExtra(EX + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        String a = base + "slow.mp3";
        start("DOWNLOAD", "FROM_URI", a);
        Intent download = shadowOf(app).getNextStartedService();
        // Runs the downloader by hand, not through runService, so the test can cancel it while it
        // is halfway through.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onStartCommand(download, 0, 1);
        // The first 20000 bytes have been sent, so the download is under way before CANCEL.
        assertTrue(sent.await(5, SECONDS));
        downloader.onStartCommand(new Intent("com.obmerel.ranatbasem.FileDownloader.action.CANCEL")
                .putExtra(EX + "FROM_URI", a), 0, 2);
        // Only now is the rest sent, after the cancel request.
        go.countDown();
        // Polls for at most 500 × 10 ms = 5 s, running the main looper so posted results land.
        for (int i = 0; i < 500 && svc.getItem(a).state != CacheState.CANCELLED; i++)
        {
            Thread.sleep(10);
            idle();
        }
        assertEquals(CacheState.CANCELLED, svc.getItem(a).state);
        assertFalse(new File(svc.getItemPath(a)).exists());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void mergeKeepsEntriesWithFilesAndEvictionSparesPinned() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap mine = new AudioCacheMap(3, (key, path, ok) -> deleted.add(key + ok));
        // The folder must exist for createNewFile at 836.
        new File(mine.getCachePath()).mkdirs();
        for (String k : new String[] { "p", "u" })
        {
            mine.setItemPath(k, mine.createPath(k));
            mine.setItemState(k, CacheState.DOWNLOADED);
            new File(mine.getItemPath(k)).createNewFile();
        }
        mine.setItemPinned("p", true);
        AudioCacheMap other = new AudioCacheMap(3, null);
        other.setItemState("u", CacheState.ERROR);
        other.setItemState("n", CacheState.QUEUED);
        other.setItemPinned("n", true);
        // u has a file here, so it keeps DOWNLOADED over the other map's ERROR; n, absent here,
        // comes in as QUEUED.
        mine.mergeFrom(other);
        assertEquals(CacheState.DOWNLOADED, mine.getState("u"));
        assertEquals(CacheState.QUEUED, mine.getState("n"));

        File u = new File(mine.getItemPath("u"));
        mine.setItemState("z", CacheState.QUEUED);
        // Adding z evicts u, reported as key plus true, and deletes its file; p, pinned, is kept.
        assertEquals(List.of("utrue"), deleted);
        assertFalse(u.exists());
        assertTrue(mine.isCached("p"));
    }
}
