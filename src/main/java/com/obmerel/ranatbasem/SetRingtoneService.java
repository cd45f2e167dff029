package com.obmerel.ranatbasem;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * {@link IntentService} that sets a track as the default ringtone, notification sound or alarm
 * sound. It copies the track's audio into the public external storage folder for the type,
 * registers the copy with the media store and makes it that type's default. The result is
 * broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    // Name for the extra AudioItem to set
    private static final String EXTRA_AUDIO_ITEM =
            "com.obmerel.ranatbasem.SetRingtoneService.AUDIO_ITEM";

    // Name for the extra string with the playlist's folder in assets
    private static final String EXTRA_AUDIO_FOLDER =
            "com.obmerel.ranatbasem.SetRingtoneService.AUDIO_FOLDER";

    // Name for the extra int with the RingtoneManager type (TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM)
    private static final String EXTRA_RINGTONE_TYPE =
            "com.obmerel.ranatbasem.SetRingtoneService.RINGTONE_TYPE";

    // Name for the extra string with the error message
    private static final String EXTRA_MESSAGE =
            "com.obmerel.ranatbasem.SetRingtoneService.MESSAGE";

    // Broadcast to indicate the track is now the default for its type
    private static final String BROADCAST_RINGTONE_SET =
            "com.obmerel.ranatbasem.SetRingtoneService.RINGTONE_SET";

    // Broadcast to indicate the track could not be set
    private static final String BROADCAST_ERROR =
            "com.obmerel.ranatbasem.SetRingtoneService.ERROR";

    // The screen's download cache file. A URL it holds as a file is copied from that file.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * IntentService uses this name for its single worker thread, which runs every onHandleIntent
     * call in turn.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Copies, registers and sets the track named by the intent's extras. Any failure, including a
     * missing item or an unknown type, is broadcast as ERROR with a message.
     * @param intent The incoming intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        try {
            final String directoryName = getDirectoryName(type);
            if ((item == null) || (item.uri == null) || (directoryName == null)) {
                throw new IllegalArgumentException("Invalid track or type: " + type);
            }

            final Uri uri;
            final InputStream in = openAudio(item, folder);
            try {
                uri = saveToMediaStore(in, getFileName(item.uri), directoryName, item.title, type);
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            broadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (Exception e) {
            // IOException from the copy, SecurityException without write-settings access, and
            // the rest
            e.printStackTrace();
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_MESSAGE, e.toString()));
        }
    }

    /**
     * Returns the Environment directory name for a RingtoneManager type.
     * @param type TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     * @return The directory name, or null for any other type
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * The file name is the last segment of the track's path: track1.wav for an asset track1.wav,
     * song.mp3 for http://host/music/song.mp3?id=1.
     */
    private static String getFileName(String uri) {
        final String name = Uri.parse(uri).getLastPathSegment();
        return (name != null && name.length() > 0) ? name : "audio";
    }

    /**
     * Opens the track's audio: an asset from the playlist's folder, a URL the download cache holds
     * as a file from that file, otherwise the URL itself.
     * @param item The track
     * @param folder The playlist's folder in assets, or null
     * @return The stream, which the caller closes
     * @throws IOException When the audio cannot be opened
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder uses the uri as it is, as the screen does
            final String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }

        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.hasFile(item.uri)) {
            final File cached = new File(cacheMap.getItemPath(item.uri));
            if (cached.isFile()) {
                return new FileInputStream(cached);
            }
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Copies the stream into the output, and closes the output.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Saves the audio as a file in the public folder for the type, such as Ringtones, and
     * registers it with the media store as audio of that type. Since API 29 the media store makes
     * the file from its folder and name and the audio is written through the new entry; before,
     * the file is written into the folder and the entry names its path, replacing any earlier
     * entry for that path.
     * @param in The audio
     * @param name The file name
     * @param directoryName The Environment directory name for the type
     * @param title The track's title
     * @param type TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     * @return The new entry's content URI
     * @throws IOException When the file cannot be written or the media store does not take the entry
     */
    private Uri saveToMediaStore(InputStream in, String name, String directoryName, String title, int type)
            throws IOException {
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        final ContentResolver resolver = getContentResolver();
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + "/");
            uri = resolver.insert(contentUri, values);
            if (uri != null) {
                copy(in, resolver.openOutputStream(uri));
            }
        } else {
            final File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            final File file = new File(directory, name);
            copy(in, new FileOutputStream(file));

            // The media store keeps one entry per path
            final String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            uri = resolver.insert(contentUri, values);
        }
        if (uri == null) {
            throw new IOException("Media store did not register " + name);
        }
        return uri;
    }

    /**
     * Sends the result to the screen's receiver, which listens with category DEFAULT.
     */
    private void broadcast(Intent result) {
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
