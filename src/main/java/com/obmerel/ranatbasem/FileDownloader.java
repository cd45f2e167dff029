package com.obmerel.ranatbasem;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET that sends ACCEPT_HEADER as its Accept header,
 * one request at a time. An answer whose content type is one of UNACCEPTABLE_MIME_TYPES is
 * refused. It broadcasts locally "com.obmerel.ranatbasem.FileDownloader.broadcast." DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE),
 * each with FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT as it was given
 * them. A file left unfinished is deleted.
 * <p>
 * The action CANCEL is taken in onStartCommand: it stops a running download of FROM_URI and any
 * download of it queued before the CANCEL.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.obmerel.ranatbasem.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.obmerel.ranatbasem.FileDownloader.broadcast.";
    private static final String EXTRA = "com.obmerel.ranatbasem.extra.";

    /** PROGRESS is sent at most this often while bytes arrive, and once at the end. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URIs cancelled by a CANCEL that the worker thread has not reached yet. The CANCEL intent
     * itself, once handled, takes its URI out again.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a running download sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
                cancelledUris.add(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // Every download queued before this CANCEL has been handled.
            cancelledUris.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || toPath == null)
            return;
        if (cancelledUris.contains(fromUri))
        {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        File file = new File(toPath);
        HttpURLConnection connection = null;
        String error = null;
        boolean writing = false, cancelled = false;
        long received = 0, total = -1;
        try
        {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // The content type without its parameters, e.g. "text/html" of "text/html; charset=utf-8".
            String type = connection.getContentType();
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK)
            {
                error = "HTTP " + code;
            }
            else if (unacceptable != null && unacceptable.contains(type))
            {
                error = type;
            }
            else
            {
                total = connection.getContentLength();
                File dir = file.getParentFile();
                if (dir != null)
                    dir.mkdirs();
                InputStream in = connection.getInputStream();
                writing = true;
                OutputStream out = new FileOutputStream(file);
                try
                {
                    byte[] buffer = new byte[16384];
                    long lastProgress = 0;
                    int n;
                    while ((n = in.read(buffer)) > 0)
                    {
                        if (cancelledUris.contains(fromUri))
                        {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        received += n;
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
                        {
                            lastProgress = now;
                            progress(intent, received, total);
                        }
                    }
                }
                finally
                {
                    out.close();
                    in.close();
                }
            }
        }
        catch (IOException e)
        {
            error = e.toString();
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        // A file already there is left alone unless this download began to overwrite it.
        if (writing && (cancelled || error != null))
            file.delete();
        if (cancelled)
        {
            broadcast(intent, "CANCELLED");
        }
        else if (error != null)
        {
            LocalBroadcastManager.getInstance(this).sendBroadcast(result(intent, "ERROR")
                    .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.cache_unable_to_download, fromUri, error)));
        }
        else
        {
            progress(intent, received, total);
            broadcast(intent, "DOWNLOADED");
        }
    }

    private void progress(Intent request, long received, long total)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, "PROGRESS")
                .putExtra(EXTRA + "PROGRESS_BYTES", received)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    private void broadcast(Intent request, String name)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    /**
     * A broadcast of the given name with the request's extras that every result carries.
     */
    private Intent result(Intent request, String name)
    {
        Intent result = new Intent(BROADCAST + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"))
                .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null)
            result.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        return result;
    }
}
