package com.obmerel.ranatbasem;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year of a track shipped in the app's assets. The screen opens
 * the asset with AssetManager.openFd and passes the descriptor to execute; the task closes it.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
    private final Listener listener;

    public AssetTrackInfoTask( Listener listener )
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground( AssetFileDescriptor... params )
    {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset may be one part of the APK file, so its offset and length are passed on.
            retriever.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
            return readMetadata( retriever );
        } catch ( RuntimeException e ) {
            // A file the retriever cannot read has no info: the dialog falls back to the item's title.
            e.printStackTrace();
            return new String[4];
        } finally {
            release( retriever );
            try {
                fd.close();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute( String[] info )
    {
        listener.onTrackInfo( info[0], info[1], info[2], info[3] );
    }
}
