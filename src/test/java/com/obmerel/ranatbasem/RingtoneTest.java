/*
 * Tests that a context-menu pick on the Audio31329 screen sets a track as the ringtone,
 * notification or alarm sound, or refuses with a toast. select sends a menu item whose group is
 * the sound type and whose id is the row, and returns the service intent the pick started, if any.
 * run executes SetRingtoneService on that intent and returns the action it broadcast. entry reads
 * the type's default sound back through the media store. setUp launches the screen with storage
 * mounted and write permission granted, and each later test takes away one of these conditions.
 */
package com.obmerel.ranatbasem;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.AppOpsManager.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static com.obmerel.ranatbasem.AudioItem.TrackType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.RingtoneManager;
import android.os.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** A track set as ringtone, notification or alarm sound from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of SetRingtoneService's broadcast actions and extras.
     */
    static final String P = "com.obmerel.ranatbasem.SetRingtoneService.";
    final Application app = RuntimeEnvironment.getApplication();
    Audio31329 screen;

    @Before
    public void setUp() {
        screen = AppStart.launch(Audio31329.class, null).get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    void canWrite(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid, the condition the write-settings test
        // varies.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** Context-menu pick; returns the service it started, or null. */
    Intent select(int group, int position) {
        // The menu item's id carries the row position; its group chooses the sound type.
        var item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        ShadowLooper.idleMainLooper();
        // getNextStartedService gives null when the pick started nothing, which the refusal tests
        // rely on.
        return shadowOf(app).getNextStartedService();
    }

    void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the service by hand; returns the action it broadcast. */
    String run(Intent intent) {
        // A one-element array lets the anonymous receiver hand the action back; it stays null if
        // nothing is broadcast.
        String[] got = {null};
        IntentFilter filter = new IntentFilter(P + "ERROR");
        filter.addAction(P + "RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                got[0] = result.getAction();
            }
        }, filter);
        // onHandleIntent is called directly so the work runs synchronously; idling the main looper
        // then delivers the broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return got[0];
    }

    /** The type's default, a media-store entry of the type: its file's bytes. */
    byte[] entry(int type, String flag) throws Exception {
        var uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The row must have the type's flag column set to 1, and its DATA column gives the file
        // path whose bytes are compared.
        try (var c = app.getContentResolver().query(uri, new String[] {flag, DATA}, null, null, null)) {
            assertTrue(c.moveToFirst() && c.getInt(0) == 1);
            return Files.readAllBytes(Path.of(c.getString(1)));
        }
    }

    /** Adds a track to the screen's list and picks it as notification sound. */
    Intent pick(String uri, AudioItem.TrackType type) {
        // The screen's playlist is private, so it is reached by reflection; the new item goes last
        // and is picked with group 2.
        var items = ReflectionHelpers.<Playlist>getField(screen, "playlist").items;
        items.add(new AudioItem(uri, "T", "", type));
        return select(2, items.size() - 1);
    }

    @Test
    public void eachTypeBecomesTheDefault() throws Exception {
        String[] flags = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
        String[] files = app.getResources().getStringArray(R.array.Audio31329_track_files);
        for (int group = 1; group <= 3; group++) {
            // Groups 1 and 2 match RingtoneManager's ringtone and notification types; group 3 maps
            // to TYPE_ALARM. Each group picks row group - 1.
            int type = group == 3 ? RingtoneManager.TYPE_ALARM : group;
            assertEquals(P + "RINGTONE_SET", run(select(group, group - 1)));
            assertArrayEquals(app.getAssets().open("Audio31329/" + files[group - 1]).readAllBytes(), entry(type, flags[group - 1]));
        }
    }

    @Test
    public void urlTrackFromCacheElseHttpElseError() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address; every request gets
        // the three bytes 1, 2, 3.
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, 3);
            x.getResponseBody().write(new byte[] {1, 2, 3});
            x.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
        var intent = pick(uri, URL);
        run(intent);
        // With the server stopped and nothing cached, the same pick must fail with the ERROR
        // broadcast.
        server.stop(0);
        assertArrayEquals(new byte[] {1, 2, 3}, entry(2, IS_NOTIFICATION));
        assertEquals(P + "ERROR", run(intent));

        // The cache map is opened by file name, and the URL is marked downloaded to a one-byte
        // file, so the next run uses that byte without any HTTP.
        var map = AudioCacheService.getCacheMap("audio_cache.dat");
        Path cached = Path.of(map.createPath(uri));
        Files.createDirectories(cached.getParent());
        Files.write(cached, new byte[] {9});
        map.setItemPath(uri, cached.toString());
        map.setItemDownloaded(uri, true);
        run(intent);
        assertArrayEquals(new byte[] {9}, entry(2, IS_NOTIFICATION));
    }

    /** A pick that starts nothing but shows the toast. */
    void refused(Intent started, String toast) {
        assertNull(started);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorToasts() {
        // A live stream is refused before any service starts, and the toast names the notification
        // sound.
        refused(pick("http://127.0.0.1/live", LIVE_STREAM),
                screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)));

        // A device with no phone type refuses a ringtone pick with the wifi message.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        refused(select(1, 0), screen.getString(R.string.unable_to_set_ringtone_on_wifi));

        // With external storage removed, an alarm pick is refused with a message naming the alarm
        // sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        refused(select(3, 0), screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)));
    }

    @Test
    public void writeSettingsScreenFirst() {
        // With the app op errored the pick starts nothing and shows a dialog; OK opens the
        // write-settings screen with request code 50.
        canWrite(MODE_ERRORED);
        assertNull(select(2, 0));
        clickOk();
        var settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        canWrite(MODE_ALLOWED);
        // Once writing is allowed, the result from that screen makes the pending pick start its
        // service.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Prefix of the permission-request extras that carry the names asked for and their results.
     */
    static final String E = "android.content.pm.extra.REQUEST_PERMISSIONS_";

    /** Answers the system's storage request. */
    void answer(int result) {
        var asked = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(E + "NAMES", new String[] {WRITE_EXTERNAL_STORAGE}).putExtra(E + "RESULTS", new int[] {result}));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void storageRequestThenRationaleThenGrant() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        assertNull(select(3, 1));
        // -1 is PackageManager.PERMISSION_DENIED, so nothing is started.
        answer(-1);
        assertNull(shadowOf(app).getNextStartedService());

        // Once a rationale is due, the pick shows a dialog before asking again; 0 is
        // PERMISSION_GRANTED, after which the service starts with the alarm type.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        assertNull(select(3, 1));
        clickOk();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(0);
        assertEquals(RingtoneManager.TYPE_ALARM, shadowOf(app).getNextStartedService().getIntExtra(P + "RINGTONE_TYPE", 0));
    }
}
