package com.obmerel.ranatbasem;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info in the background for the track info dialog. The
 * screen keeps the running task in pendingTask and stops it with cancel(true) when the "getting
 * track info" dialog is cancelled or the screen is destroyed. A cancelled task calls no listener.
 * Each kind hands its result to its listener in onPostExecute, on the main thread.
 *
 * @param <Params> what the kind reads: an asset's file descriptor or a URL
 * @param <Result> what its background work gives onPostExecute
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Receives a track's title, album, artist and year. Each is null where the track has none.
     */
    public interface Listener
    {
        void onTrackInfo( String title, String album, String artist, String year );
    }

    /**
     * Reads title, album, artist and year, in that order, from a retriever whose data source is set.
     */
    static String[] readMetadata( MediaMetadataRetriever retriever )
    {
        return new String[] {
                retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE ),
                retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM ),
                retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST ),
                retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR ) };
    }

    /**
     * Frees the retriever's native resources.
     */
    static void release( MediaMetadataRetriever retriever )
    {
        try {
            retriever.release();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }
}
