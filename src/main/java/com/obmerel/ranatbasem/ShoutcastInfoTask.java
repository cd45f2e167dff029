package com.obmerel.ranatbasem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page /7.html of the server that a live stream's URL names (its scheme, host
 * and port) and reads its figures into a ShoutcastInfo. A page that cannot be fetched or read gives
 * ShoutcastInfo.empty(). It extends TrackInfoTask so the screen can keep and cancel it in
 * pendingTask.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo>
{
    /**
     * Receives the stream's figures, or ShoutcastInfo.empty() when there are none.
     */
    public interface Listener
    {
        void onShoutcastInfo( ShoutcastInfo info );
    }

    private final Listener listener;

    public ShoutcastInfoTask( Listener listener )
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground( String... params )
    {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL( params[0] );
            URL statusUrl = new URL( streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html" );
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Such servers send the stream instead of the page to a client that is not a browser.
            connection.setRequestProperty( "User-Agent", "Mozilla/5.0" );
            if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                return ShoutcastInfo.empty();
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for ( int count; ( count = in.read( buffer ) ) != -1; ) {
                page.write( buffer, 0, count );
            }
            in.close();
            return parse( page.toString( "UTF-8" ) );
        } catch ( IOException e ) {
            // The server is down or the URL names none.
            e.printStackTrace();
            return ShoutcastInfo.empty();
        } finally {
            if ( connection != null ) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute( ShoutcastInfo info )
    {
        listener.onShoutcastInfo( info );
    }

    /**
     * Reads the seven comma-separated figures of a status page, inside its body when it has one:
     * current listeners, stream status, peak listeners, max listeners, reported listeners, bitrate
     * and the song title. The title is the rest of the text, so it may itself hold commas. Fewer
     * figures, or one that is not a number, give ShoutcastInfo.empty().
     */
    static ShoutcastInfo parse( String page )
    {
        String lowerCase = page.toLowerCase( Locale.US );
        int bodyStart = lowerCase.indexOf( "<body" );
        if ( bodyStart >= 0 ) {
            // Example: <html><body>1,1,3,32,1,128,Artist - Song</body></html>
            int start = lowerCase.indexOf( '>', bodyStart ) + 1;
            int end = lowerCase.indexOf( "</body>", start );
            page = page.substring( start, end >= start ? end : page.length() );
        }

        String[] figures = page.split( ",", 7 );
        if ( figures.length < 7 ) {
            return ShoutcastInfo.empty();
        }

        try {
            ShoutcastInfo info = new ShoutcastInfo( figures[6].trim() );
            info.currentListeners = Integer.parseInt( figures[0].trim() );
            info.status = Integer.parseInt( figures[1].trim() );
            info.peakListeners = Integer.parseInt( figures[2].trim() );
            info.maxListeners = Integer.parseInt( figures[3].trim() );
            // The reported listeners figure must be a number too, but it is not shown.
            Integer.parseInt( figures[4].trim() );
            info.bitrate = Integer.parseInt( figures[5].trim() );
            info.listenerLimit = info.maxListeners;
            return info;
        } catch ( NumberFormatException e ) {
            return ShoutcastInfo.empty();
        }
    }
}
