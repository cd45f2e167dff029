package com.obmerel.ranatbasem;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap(FILENAME) gives to the file of that name in
 * the app's files directory and broadcasts SAVED; no map or a failed write gives ERROR, a stop
 * before writing CANCELLED. Each carries FILENAME. AudioCacheService starts it as a foreground
 * service, so it shows a small notification while it works.
 */
public class AudioCacheSaver extends IntentService
{
    private volatile boolean stopped;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground, as a service started with startForegroundService must
     * promptly do from API 26 on, with a notification on AudioCacheService's "audio_cache"
     * channel.
     */
    static void startForeground(Service service, int id)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.cache_updating))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(this, R.id.cache_saver_notification);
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
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.obmerel.ranatbasem.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (map == null)
        {
            result = "ERROR";
        }
        else if (stopped)
        {
            result = "CANCELLED";
        }
        else
        {
            try
            {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.obmerel.ranatbasem.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.obmerel.ranatbasem.extra.FILENAME", filename));
    }
}
