package com.obmerel.ranatbasem;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obmerel.ranatbasem.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the one AudioCacheService has in
 * use. SET_DOWNLOADED marks KEY as downloaded at PATH, pinned, in the map of the cache file
 * AUDIO_CACHE_FILENAME (the registered map, else the one in the file, else a new one) and writes
 * that map to its file. It broadcasts SAVED, ERROR, or CANCELLED when stopped first, with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT as given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean stopped;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startForeground(this, R.id.cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !"com.obmerel.ranatbasem.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.obmerel.ranatbasem.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obmerel.ranatbasem.extra.KEY");
        String path = intent.getStringExtra("com.obmerel.ranatbasem.extra.PATH");
        String result;
        if (stopped)
        {
            result = "CANCELLED";
        }
        else
        {
            try
            {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null)
                {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    if (file.exists())
                        map.readFrom(file);
                }
                map.setItemPath(key, path);
                map.setItemPinned(key, true);
                map.setItemDownloaded(key, true);
                map.setItemState(key, CacheState.DOWNLOADED);
                map.writeTo(file);
                result = "SAVED";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.obmerel.ranatbasem.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.obmerel.ranatbasem.extra.KEY", key)
                .putExtra("com.obmerel.ranatbasem.extra.PATH", path)
                .putExtra("com.obmerel.ranatbasem.extra.AUTOPLAY", intent.getBooleanExtra("com.obmerel.ranatbasem.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.obmerel.ranatbasem.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null)
            broadcast.putExtra("com.obmerel.ranatbasem.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
