package com.obmerel.ranatbasem;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map from the file named by FILENAME in the app's files directory (the format
 * AudioCacheMap.writeTo writes), registers it with AudioCacheService under that name and
 * broadcasts LOADED. A missing file gives FILE_NOT_FOUND, a bad one ERROR, and a stop while
 * reading CANCELLED. Every broadcast carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService
{
    private volatile boolean stopped;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.obmerel.ranatbasem.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.obmerel.ranatbasem.extra.MERGE_AND_DELETE", false);
        String result;
        File file = (filename != null && filename.length() > 0) ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists())
        {
            result = "FILE_NOT_FOUND";
        }
        else
        {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try
            {
                map.readFrom(file);
                if (stopped)
                {
                    result = "CANCELLED";
                }
                else
                {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.obmerel.ranatbasem.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.obmerel.ranatbasem.extra.FILENAME", filename)
                .putExtra("com.obmerel.ranatbasem.extra.MERGE_AND_DELETE", mergeAndDelete));
    }
}
