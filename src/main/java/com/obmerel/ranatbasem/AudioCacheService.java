/*
 * Keeps the active map of audio items keyed by source URI, and drives separate downloader, loader,
 * saver and updater services through intents, following their outcomes through local broadcasts
 * handled by four inner receivers. The active map lives in cacheMap, and a static registry lets
 * any instance look up a map by cache filename. Each status change stamps lastChangeTime and each
 * confirmed save stamps lastSaveTime; comparing the two decides whether a save is due. Each
 * download sent raises activeDownloads and puts the service in the foreground. Finish, cancel or
 * error lowers the count, and at zero the map is saved if changed and the foreground notification
 * is removed.
 */
package com.obmerel.ranatbasem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.obmerel.ranatbasem.AudioCacheListener.CacheStatusListener;
import com.obmerel.ranatbasem.AudioCacheMap.CacheDeleteListener;
import com.obmerel.ranatbasem.CacheItem.CacheState;
import com.obmerel.ranatbasem.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Name of the cache file the active map belongs to. switchCache sets it, SAVE_CACHE and
     * LOAD_CACHE fall back to it when no filename is given, and every download is tagged with it.
     */
    String currentFile = "";
    /**
     * loadingFilename and savingFilename hold the file whose loader or saver is running, or ""
     * when idle. They block a second start for the same file and make the receivers ignore reports
     * about other runs. Only pendingLoadFile is initialised to "" here; onCreate sets the other
     * two to "" when it registers their receivers. pendingLoadFile names a load to start once the
     * running save ends.
     */
    private String loadingFilename, savingFilename, pendingLoadFile = "";
    /**
     * Both are System.currentTimeMillis() stamps and both start at 0, so nothing counts as unsaved
     * until the first status change.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Number of downloads the service stays in the foreground for. startForegroundNotification
     * raises it, the receivers lower it, and it is clamped at 0.
     */
    private int activeDownloads;

    /**
     * onCreate creates and registers these four with localBroadcastManager when they are null.
     * onDestroy unregisters them and sets them back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * getNotificationBuilder builds this lazily and then reuses it, so progress updates edit the
     * same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives any one service instance. It stays null until the first
     * registerCacheMap call with a non-empty key, and it is keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * cacheListener forwards each status change here after broadcasting it, but only when this is
     * non-null.
     */
    private CacheStatusListener listener;
    /**
     * Turns a map's deletion result into a DELETED broadcast carrying the key and path, or into an
     * ERROR broadcast with the formatted "unable to delete" message.
     */
    private CacheDeleteListener mapDeleteListener = new CacheDeleteListener()
    {
        @Override
        public final void onDeleteResult(String key, String path, final boolean deleted)
        {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built with the default size of 1024 at field initialisation. onCreate replaces it when it is
     * null or EMPTY_MAP, and then attaches cacheListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
    /**
     * Each change stamps lastChangeTime, so hasUnsavedChanges stays true until the next SAVED
     * report. It then broadcasts STATUS_CHANGE with the state name and key, and forwards the
     * change to listener.
     */
    private CacheStatusListener cacheListener = new CacheStatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();     
            localBroadcastManager.sendBroadcast(new Intent().setAction("com.obmerel.ranatbasem.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.obmerel.ranatbasem.extra.STATUS", status.name())
                    .putExtra("com.obmerel.ranatbasem.extra.FILE", key)
                    );
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Size argument given to every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each call counts one more active download. The fixed notification id means repeated calls
     * replace one notification instead of adding more.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key does nothing. A null cache removes the entry, and any other value
     * replaces it. Example: registerCacheMap("a", m) followed by registerCacheMap("a", null)
     * leaves no entry for "a".
     */
    public static void registerCacheMap(String key, AudioCacheMap cache)
    {
        if (key != null && key.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (cache != null)
                {
                    cacheMaps.put(key, cache);
                }
                else
                {
                    cacheMaps.remove(key);
                }
            }

        }
    }

    // Whether the given cache file was marked as not found.
    static boolean isNotFound(Context context, final String key)
    {
        // key must not be null. An empty key returns false without reading the preferences.
        boolean notFound = false;
        if (key.length() > 0)
        {
            SharedPreferences sPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sPrefs != null)
            {
                // Reads the flag that markNotFound stores under "notfound_" + key in the private
                // "AudioCacheService" preferences. A missing entry reads as false.
                notFound = sPrefs.getBoolean("notfound_" + key, false);
            }
        }
        return notFound;
    }

    /**
     * Skips when the filename is null or empty, when the cache is null, or when this file is
     * already being saved. savingFilename then stays set until AudioCacheSaverReceiver sees SAVED,
     * CANCELLED or ERROR for the same name.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename))
        {
            Intent saverService = new Intent(this, AudioCacheSaver.class);

            // Registration happens before the saver is started, so getCacheMap(filename) already
            // returns this map when the saver runs.
            registerCacheMap(filename, cache);

            saverService.putExtra("com.obmerel.ranatbasem.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverService);
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, and before any map has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        else
            return null;
    }

    /**
     * Sets the flag that isNotFound reads. apply() writes asynchronously, but later reads through
     * the same SharedPreferences object already see the new value. A null or empty key writes
     * nothing.
     */
    private static void markNotFound(Context context, String key)
    {
        if (key != null && key.length() > 0)
        {
            SharedPreferences sPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sPrefs != null)
            {
                SharedPreferences.Editor editorPrefs = sPrefs.edit();
                if (editorPrefs != null)
                {
                    editorPrefs.putBoolean("notfound_" + key, true);
                    editorPrefs.apply();
                }
            }
        }
    }
 
    /**
     * Each bind hands out a new LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set first: every receiver registration below, and every broadcast sent, goes
        // through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.context = getApplicationContext();

        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and above, the "audio_cache" channel must exist before the download
        // notification can be shown. It is created at low importance, with no lights, vibration or
        // badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = this.getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Guarantees a real map before cacheListener is attached. Without the listener, status
        // changes would neither broadcast nor stamp lastChangeTime.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
        {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
        }
        cacheMap.statusListener = cacheListener;

        if (downloaderReceiver == null)
        {
            // Covers all five FileDownloader reports, and FileDownloaderReceiver branches on each
            // action.
            IntentFilter filter = new IntentFilter("com.obmerel.ranatbasem.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obmerel.ranatbasem.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obmerel.ranatbasem.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obmerel.ranatbasem.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obmerel.ranatbasem.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obmerel.ranatbasem.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obmerel.ranatbasem.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obmerel.ranatbasem.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Marks the saver as idle so the first startSaver call is not taken for a
                // duplicate.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obmerel.ranatbasem.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obmerel.ranatbasem.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obmerel.ranatbasem.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obmerel.ranatbasem.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obmerel.ranatbasem.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obmerel.ranatbasem.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obmerel.ranatbasem.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no report can arrive while the map is being torn down.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must come before cacheMap is set to null; startSaver skips a null map, so running
        // it later would lose unsaved changes. The map stays in the static registry if it was
        // registered there.
        saveIfChanged();

        if (cacheMap != null)
        {
            // Detaching both listeners keeps a map still held in cacheMaps from calling back into
            // this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Expects a non-null intent with an action. Actions that match none of the branches fall
        // through to START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals("com.obmerel.ranatbasem.AudioCache.action.START"))
        {
            // Only starts the service.
        }
        else if (action.equals("com.obmerel.ranatbasem.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.obmerel.ranatbasem.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile when currentFile is non-empty.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }
            // When ONLY_IF_CHANGED is true, the save happens only if lastChangeTime >
            // lastSaveTime; otherwise it is unconditional. Example: a change at 1000 and a save at
            // 900 give a save, while a change at 900 and a save at 1000 skip it.
            if (!intent.getBooleanExtra("com.obmerel.ranatbasem.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.obmerel.ranatbasem.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.obmerel.ranatbasem.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }
            // startLoader itself ignores an empty name and a file that is already loading.
            startLoader(filename);
        }
        else if (action.equals("com.obmerel.ranatbasem.AudioCache.action.SET_ITEM"))
        {
            // Not handled.
        }
        else if (action.equals("com.obmerel.ranatbasem.AudioCache.action.DOWNLOAD"))
        {
            String fromPath = intent.getStringExtra("com.obmerel.ranatbasem.extra.FROM_URI");
            boolean autoplay = intent.getBooleanExtra("com.obmerel.ranatbasem.extra.AUTOPLAY", false);
            // The PendingIntent is passed through to download, and the DOWNLOADED handler later
            // sends it when AUTOPLAY is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obmerel.ranatbasem.extra.AUTOPLAY_INTENT");
            boolean overwrite = intent.getBooleanExtra("com.obmerel.ranatbasem.extra.OVERWRITE", false);
            // The boolean result is dropped here; failures show up only through state changes and
            // broadcasts.
            download(fromPath, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.obmerel.ranatbasem.AudioCache.action.DELETE"))
        {
            String fromPath = intent.getStringExtra("com.obmerel.ranatbasem.extra.FROM_URI");
            deleteItem(fromPath);
        }

        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Built on the application context for the "audio_cache" channel. It is ongoing, alerts only
     * once so progress updates stay silent, and hides the timestamp. Callers mutate this shared
     * builder, so content text and progress carry over between notifications until they are set
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
		        .setOngoing(true)
        		.setShowWhen(false)
                ;
        }
        return notificationBuilder;
    }

    /**
     * Source URIs whose downloads this service has sent or seen as DOWNLOADING. Receivers set it
     * back to null whenever it empties, so null means none.
     */
    private Set<String> pendingUris;

    private void addPending(String url)
    {
        if (pendingUris == null)
            pendingUris = new ArraySet<String>();
        // Being a set, adding a URI that is already pending leaves the set unchanged.
        pendingUris.add(url);
    }

    final boolean isPending(final String url)
    {
        // A null URI or a null set returns false. download uses this to return early instead of
        // starting a second download of the same URI.
        return (pendingUris != null && url != null && pendingUris.contains(url));
    }

    private boolean hasUnsavedChanges()
    {
        // The comparison is strict, so equal stamps count as saved.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            // Saves under currentFile; startSaver skips this when currentFile is empty or already
            // being saved.
            startSaver(currentFile, cacheMap);
        }
    }
    
    final void saveCache(String filename)
    {
        // Unlike saveIfChanged, this does not check for changes; only startSaver's own guards
        // apply.
        startSaver(filename, cacheMap);
    }

    final void switchCache(String filename, boolean updateMap)
    {
        // With no registered map, the map in use (a new one unless updateMap is set) is registered
        // at once and a loader is started. When that loader reports LOADED for the current file,
        // this method runs again and takes the registered map from cacheMaps.
        AudioCacheMap registeredMap = getCacheMap(filename);
        if (registeredMap == null)
        {
            // With updateMap false, a fresh empty map replaces the active one. With updateMap
            // true, the current entries are kept and become the registered map.
            if (!updateMap || cacheMap == null)
                cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
            cacheMap.statusListener = cacheListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
            registeredMap.deleteListener = mapDeleteListener;
            registeredMap.statusListener = cacheListener;
            // With updateMap true, the active entries are merged into the registered map through
            // registeredMap.mergeFrom(cacheMap). With updateMap false, the registered map replaces
            // the active one without any merge.
            if (updateMap && cacheMap != null && registeredMap != cacheMap)
                registeredMap.mergeFrom(cacheMap);
            cacheMap = registeredMap;
        }
        // Set last, so a LOADED report for this filename matches currentFile in
        // AudioCacheLoaderReceiver.
        currentFile = filename;
    }

    final void startLoader(String filename)
    {
        // The loader is skipped for a null or empty name, or when this file is already loading.
        // Unlike the saver, it is started with startService, not as a foreground service.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent loaderService = new Intent(this, AudioCacheLoader.class);
            loaderService.putExtra("com.obmerel.ranatbasem.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderService);
            // Starting the deferred file consumes the pending request.
            if (filename.equals(pendingLoadFile))
                pendingLoadFile = "";
        }
    }

    /**
     * Each of the three outcomes is ignored unless its FILENAME matches savingFilename, so a late
     * report from an earlier save has no effect. Every matching outcome frees the saver and starts
     * any load that was deferred while saving.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obmerel.ranatbasem.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.obmerel.ranatbasem.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // After this, hasUnsavedChanges is false until the next status change stamps
                    // lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    localBroadcastManager.sendBroadcast(new Intent().setAction("com.obmerel.ranatbasem.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.obmerel.ranatbasem.extra.FILENAME", filename));
                    savingFilename = "";
                    // The explicit clear also covers the case where startLoader skipped because
                    // the file was already loading.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0)
                    {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.obmerel.ranatbasem.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.obmerel.ranatbasem.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0)
                    {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.obmerel.ranatbasem.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.obmerel.ranatbasem.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Save errors carry no message; broadcastError sends an empty FILE.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0)
                    {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Sent when download finds the item's file already present on disk and so does not download
     * it.
     */
    private void broadcastAlreadyInCache(String fromPath, String toPath)
    {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.obmerel.ranatbasem.AudioCache.broadcast.ALREADY_IN_CACHE")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.obmerel.ranatbasem.extra.FROM_URI", fromPath)
            .putExtra("com.obmerel.ranatbasem.extra.TO_PATH", toPath));
    }
    
    /**
     * FROM_URI carries the cache key and TO_PATH the deleted file's path.
     */
    final void broadcastDeleted(String fromPath, String toPath)
    {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.obmerel.ranatbasem.AudioCache.broadcast.DELETED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.obmerel.ranatbasem.extra.FROM_URI", fromPath)
            .putExtra("com.obmerel.ranatbasem.extra.TO_PATH", toPath));
    }

    final void broadcastDownloaded(String fromPath, String toPath)
    {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.obmerel.ranatbasem.AudioCache.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.obmerel.ranatbasem.extra.FROM_URI", fromPath)
            .putExtra("com.obmerel.ranatbasem.extra.TO_PATH", toPath));
    }

    final void broadcastLoaded(String filename)
    {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.obmerel.ranatbasem.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.obmerel.ranatbasem.extra.FILENAME", filename));
    }

    final void broadcastCancelled(String filename)
    {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.obmerel.ranatbasem.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.obmerel.ranatbasem.extra.FILENAME", filename));
    }

    /**
     * broadcastError and broadcastErrorMessage share the ERROR action. This one sends an empty
     * FILE and no ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.obmerel.ranatbasem.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.obmerel.ranatbasem.extra.FILE", ""));
    }

    final void broadcastErrorMessage(String filename, String error)
    {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.obmerel.ranatbasem.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.obmerel.ranatbasem.extra.ERROR_MESSAGE", error)
                .putExtra("com.obmerel.ranatbasem.extra.FILE", filename));
    }

    /**
     * Handles loader reports in two modes. With MERGE_AND_DELETE, a loaded file is folded into the
     * active map and then deleted. Otherwise, a loaded file becomes active only when it is
     * currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obmerel.ranatbasem.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.obmerel.ranatbasem.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.obmerel.ranatbasem.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // Merge the loaded map into the current one and drop the loaded file.
                        boolean ok = false;
                        // Merging needs a different file and a map registered under its name. That
                        // map absorbs the active entries, becomes active, and is registered under
                        // currentFile. Example: with currentFile "a" and a report for "b", b's map
                        // is merged with a's entries and stored under "a", and "b" is then dropped
                        // from the registry.
                        if (!filename.equals(currentFile))
                        {
                            AudioCacheMap newMap = getCacheMap(filename);
                            if (newMap != null)
                            {
                                ok = true;
                                if (newMap != null)
                                {
                                    newMap.deleteListener = mapDeleteListener;
                                    newMap.statusListener = cacheListener;
                                    if (newMap != cacheMap && cacheMap != null)
                                        newMap.mergeFrom(cacheMap);
                                    cacheMap = newMap;
                                    registerCacheMap(currentFile, cacheMap);
                                }
                            }
                        }
                        if (ok)
                        {
                            // getFileStreamPath resolves the name inside the app's private files
                            // folder. The delete runs in FileDeleteTask, and its result is not
                            // used.
                            File curFile = getFileStreamPath(filename);
                            final String path = curFile.getAbsolutePath();
                            if (curFile.exists())
                            {
                                new FileDeleteTask(new DeleteCallback() {
                                    @Override
                                    public void onResult(final boolean deleted)
                                    {
                                        // Nothing to do once the file is gone.
                                    }

                                }).execute(path);
                            }
                            // The flag lets isNotFound report this file later. The new
                            // lastChangeTime makes the merged map count as unsaved.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null)
                                cacheMaps.remove(filename);
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile))
                    {
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFile))
                            pendingLoadFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last so that a later startLoader for the same file is no longer
                        // blocked.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.obmerel.ranatbasem.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.obmerel.ranatbasem.extra.FILENAME");
                if (filename != null &&  filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.obmerel.ranatbasem.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.obmerel.ranatbasem.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obmerel.ranatbasem.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is only flagged, with no broadcast. Otherwise an
                // error is broadcast, but only when the report is for the file being loaded.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.obmerel.ranatbasem.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.obmerel.ranatbasem.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obmerel.ranatbasem.extra.MERGE_AND_DELETE", false);
                // In merge mode, loader errors are dropped without any broadcast.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies a download report to the active map only if the download was tagged with currentFile
     * or the URI is already known to the active map. Finished, cancelled or failed downloads lower
     * activeDownloads only if they were tagged with currentFile or are still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.obmerel.ranatbasem.extra.AUDIO_CACHE_FILENAME");
            // download tags each request with currentFile, so a mismatch means the active cache
            // file changed after the download was sent.
            boolean isCurrentFile = (filename != null && filename.equals(currentFile));

            if ("com.obmerel.ranatbasem.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromPath = intent.getStringExtra("com.obmerel.ranatbasem.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0)
                {
                    if (isCurrentFile || cacheMap.isCached(fromPath))
                    {
                        String toPath = intent.getStringExtra("com.obmerel.ranatbasem.extra.TO_PATH");
                        // Adding the URI to pendingUris means its later finish, cancel or error
                        // lowers activeDownloads even if the cache file has been switched by then.
                        // This branch does not return, but none of the following branches match
                        // its action.
                        cacheMap.setItemState(fromPath, CacheState.DOWNLOADING);
                        addPending(fromPath);
                        localBroadcastManager.sendBroadcast(new Intent().setAction("com.obmerel.ranatbasem.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.obmerel.ranatbasem.extra.FROM_URI", fromPath)
                                .putExtra("com.obmerel.ranatbasem.extra.TO_PATH", toPath));
                    }
                }
            }

            if ("com.obmerel.ranatbasem.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromPath = intent.getStringExtra("com.obmerel.ranatbasem.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0)
                {
                    if (isCurrentFile || cacheMap.isCached(fromPath))
                    {
                        String toPath = intent.getStringExtra("com.obmerel.ranatbasem.extra.TO_PATH");
                        // A finished item is marked pinned and DOWNLOADED; the status change also
                        // stamps lastChangeTime through cacheListener.
                        cacheMap.setItemPinned(fromPath, true);
                        cacheMap.setItemState(fromPath, CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.obmerel.ranatbasem.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obmerel.ranatbasem.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This must be decided before the URI is removed below, because isPending
                        // would return false after the removal.
                        boolean decrementDownloads = (isCurrentFile || isPending(fromPath));
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fromPath);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(fromPath, toPath);
                        if (decrementDownloads)
                        {
                            --activeDownloads;
                            // The count is clamped at zero. When the last download ends, the map
                            // is saved if it changed, and stopForeground(true) leaves the
                            // foreground and removes the notification.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is recorded there through
                    // AudioCacheUpdater. The updater gets the original extras plus the filename,
                    // KEY and PATH, and it answers through AudioCacheUpdaterReceiver. This also
                    // runs when the active map already knows the URI.
                    if (!isCurrentFile) {
                        // Record the download in the cache file it belongs to.
                        String toPath = intent.getStringExtra("com.obmerel.ranatbasem.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromPath != null && !fromPath.isEmpty() &&
                                toPath != null && !toPath.isEmpty())
                        {
                            Intent downloadedIntent = new Intent("com.obmerel.ranatbasem.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                downloadedIntent.putExtras(intent.getExtras());
                            downloadedIntent.putExtra("com.obmerel.ranatbasem.extra.AUDIO_CACHE_FILENAME", filename);
                            downloadedIntent.putExtra("com.obmerel.ranatbasem.extra.KEY", fromPath);
                            downloadedIntent.putExtra("com.obmerel.ranatbasem.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                        }
                    }
                }
                return;
            }
            else if ("com.obmerel.ranatbasem.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromPath = intent.getStringExtra("com.obmerel.ranatbasem.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0)
                {
                    if (isCurrentFile || cacheMap.isCached(fromPath))
                    {
                        // Missing byte counts read as 0.
                        long progressBytes = intent.getLongExtra("com.obmerel.ranatbasem.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.obmerel.ranatbasem.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.obmerel.ranatbasem.extra.TO_PATH");
                        String title = "";
                        // The title is the last path segment, split at '/' and otherwise at '\\'.
                        // Example: "/data/cache/song.mp3" gives "song.mp3", and a name without
                        // separators is used as-is.
                        if (toPath != null)
                        {
                            title = toPath;
                            int separatorIndex = title.lastIndexOf('/');
                            if (separatorIndex < 0)
                            {
                                separatorIndex = title.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0)
                            {
                                title = title.substring(separatorIndex + 1);
                            }
                        }

                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(title)
                	                    .setProgress((int)totalBytes, (int)progressBytes, false)
                                        .build();
                        // Reusing the foreground notification id replaces that notification
                        // instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }    
            }
            else if ("com.obmerel.ranatbasem.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromPath = intent.getStringExtra("com.obmerel.ranatbasem.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0)
                {
                    if (isCurrentFile || cacheMap.isCached(fromPath))
                    {
                        // Cancelling records the state and releases the download's share of the
                        // foreground, but sends no broadcast of its own.
                        cacheMap.setItemState(fromPath, CacheState.CANCELLED);
                        if (isCurrentFile || isPending(fromPath))
                        {
                            if (pendingUris != null)
                            {
                                pendingUris.remove(fromPath);
                                if (pendingUris.isEmpty())
                                    pendingUris = null;
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            else if ("com.obmerel.ranatbasem.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromPath = intent.getStringExtra("com.obmerel.ranatbasem.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0)
                {
                    if (isCurrentFile || cacheMap.isCached(fromPath))
                    {
                        cacheMap.setItemState(fromPath, CacheState.ERROR);
                        String errorMsg = intent.getStringExtra("com.obmerel.ranatbasem.extra.ERROR_MESSAGE");
                        // Uses the downloader's message, keyed by URI, when one is given, and the
                        // generic error otherwise.
                        if (errorMsg != null && errorMsg.length() > 0)
                            broadcastErrorMessage(fromPath, errorMsg);
                        else
                            broadcastError();
                        if (isCurrentFile || isPending(fromPath))
                        {
                            if (pendingUris != null)
                            {
                                pendingUris.remove(fromPath);
                                if (pendingUris.isEmpty())
                                    pendingUris = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    };

    /**
     * Handles reports for downloads that were recorded into another cache file. A SAVED report
     * always fires autoplay, when requested, and broadcasts DOWNLOADED. Every outcome lowers
     * activeDownloads only when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.obmerel.ranatbasem.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.obmerel.ranatbasem.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.obmerel.ranatbasem.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.obmerel.ranatbasem.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.obmerel.ranatbasem.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only keys still in pendingUris release a download count, so a repeated
                    // report cannot lower the count twice.
                    if (isPending(key))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.obmerel.ranatbasem.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.obmerel.ranatbasem.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Cancelled and failed updates send no broadcast; they only release the
                    // pending key and its count.
                    if (isPending(key))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            else if ("com.obmerel.ranatbasem.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.obmerel.ranatbasem.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);

                        }
                    }
                }
            }
        }
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean downloadAudio(String uri)
    {
        return download(uri, false, false, null);
    }

    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI that is already pending returns true without a new request, and the extras of this
        // call are ignored.
        if (isPending(uri))
            return true;

        if (cacheMap != null && uri != null && uri.length() > 0)
        {
            // Without overwrite, an item whose file still exists is set to READY and announced as
            // ALREADY_IN_CACHE instead of being downloaded. If the recorded file is gone, the code
            // goes on to download it again.
            if (!overwrite && cacheMap.hasFile(uri))
            {
                String filepath = cacheMap.getItemPath(uri);
                final File file = new File(filepath);
                if (file != null && file.exists())
                {
                    cacheMap.setItemState(uri, CacheState.READY);
                    broadcastAlreadyInCache(uri, filepath);
                    return true;
                }
            }
            // With no network, nothing changes and the method returns false, as it does for a null
            // map or an empty URI.
            if (NetworkUtils.isConnected())
            {
                cacheMap.setItemState(uri, CacheState.QUEUED);

                // The cache folder is created if it is missing, and the result of mkdirs is not
                // checked. A fresh destination from createPath is stored in the item before the
                // request is built.
                File dir = new File(cacheMap.getCachePath());
                dir.mkdirs();
                String path = cacheMap.createPath(uri);
                cacheMap.setItemPath(uri, path);

                Intent downloadService = new Intent(this, FileDownloader.class);
                downloadService.putExtra("com.obmerel.ranatbasem.extra.FROM_URI", uri);
                downloadService.putExtra("com.obmerel.ranatbasem.extra.TO_PATH", cacheMap.getItemPath(uri));
                downloadService.putExtra("com.obmerel.ranatbasem.extra.ACCEPT_HEADER", "audio/*");
                downloadService.putExtra("com.obmerel.ranatbasem.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this tag with currentFile to decide whether the
                // finished download still belongs to the active map.
                downloadService.putExtra("com.obmerel.ranatbasem.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadService.putExtra("com.obmerel.ranatbasem.extra.TIMESTAMP", System.currentTimeMillis());
        		if (autoplayIntent != null)
                    downloadService.putExtra("com.obmerel.ranatbasem.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadService.putExtra("com.obmerel.ranatbasem.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadService.putStringArrayListExtra("com.obmerel.ranatbasem.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Every download sent counts as one active download and puts the service in the
                // foreground.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadService);
                // The URI is marked pending only after the request has been sent and counted.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    public final boolean isCached(String key)
    {
        // These accessors delegate to the active map. With no map they return false,
        // CacheItem.empty() or "".
        return (cacheMap != null) ? cacheMap.isCached(key) : false;
    }

    public final boolean hasFile(String key)
    {
        return (cacheMap != null) ? cacheMap.hasFile(key) : false;
    }

    public final CacheItem getItem(String key)
    {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Returns false for a missing map, an empty URI or an item without a file. Returns true once
     * deletion has started, or once the item was reset because its file was already gone.
     */
    public final boolean deleteItem(final String uri)
    {
        // A null map, an empty URI, or an item without a file returns false with no changes.
        if (cacheMap == null || uri == null || uri.length() <= 0)
            return false;
        if (!cacheMap.hasFile(uri))
            return false;
        final String fullPath = cacheMap.getItemPath(uri);
        // An empty recorded path still returns true, but changes nothing.
        if (fullPath != null && fullPath.length() > 0)
        {
            final File file = new File(fullPath);
            if (file != null && file.exists())
            {
                FileDeleteTask task = new FileDeleteTask(new DeleteCallback() {
                    @Override
                    public void onResult(final boolean deleted)
                    {
                        // The callback reads cacheMap when it runs, so it acts on whichever map is
                        // active by then. On success, the item is unpinned, set to READY and
                        // announced as DELETED; on failure, an error message is broadcast.
                        if (deleted)
                        {
                            cacheMap.setItemPinned(uri, false);
                            cacheMap.setItemState(uri, CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(uri, fullPath);
                        }
                        else
                        {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, fullPath));
                        }
                    }
                });
                task.execute(fullPath);
            }
            else 
            {
                // If the file is already gone, the item gets the same reset as after a successful
                // delete, but no broadcast is sent.
                cacheMap.setItemPinned(uri, false);
                cacheMap.setItemState(uri, CacheState.READY);
            }
        }
        return true;
    }

    public final String getItemPath(String key)
    {
        return (cacheMap != null) ? cacheMap.getItemPath(key) : "";
    }

    public final String getItemKey(String path)
    {
        return (cacheMap != null) ? cacheMap.getItemKey(path) : "";
    }

    /**
     * These setters do nothing while no map is active.
     */
    public final void setItemState(String key, CacheState state)
    {
        if (cacheMap != null)
            cacheMap.setItemState(key, state);
    }

    public final void setItemStateWithSize(String key, int size, CacheState state)
    {
        if (cacheMap != null)
            cacheMap.setItemStateWithSize(key, size, state);
    }

    public final void setItemPinned(String key, boolean pinned)
    {
        if (cacheMap != null)
            cacheMap.setItemPinned(key, pinned);
    }

    public final void setItemSize(String key, int size)
    {
        if (cacheMap != null)
            cacheMap.setItemSize(key, size);
    }

    /**
     * Returns "" when no map is active.
     */
    public final String getCachePath()
    {
        return (cacheMap != null) ? cacheMap.getCachePath() : "";
    }

    /**
     * The path of the named file in the cache folder.
     */
    public final String getCachePath(String filename)
    {
        return (cacheMap != null) ? cacheMap.getCachePath(filename) : "";
    }

    /**
     * Forwards to setItemDownloaded on the active map, and does nothing when no map is active.
     */
    public final void setDownloaded(String uri, boolean downloaded)
    {
        if (cacheMap != null)
            cacheMap.setItemDownloaded(uri, downloaded);
    }
}
