package com.obmerel.ranatbasem;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, album, artist and year of a track from its URL (a web link or a file path),
 * for tracks that are neither assets nor live streams.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, String[]>
{
    private final Listener listener;

    public UrlTrackInfoTask( Listener listener )
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground( String... params )
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource( params[0], new HashMap<String, String>() );
            return readMetadata( retriever );
        } catch ( RuntimeException e ) {
            // An unreachable or unreadable URL has no info: the dialog falls back to the item's title.
            e.printStackTrace();
            return new String[4];
        } finally {
            release( retriever );
        }
    }

    @Override
    protected void onPostExecute( String[] info )
    {
        listener.onTrackInfo( info[0], info[1], info[2], info[3] );
    }
}
