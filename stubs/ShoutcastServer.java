/*
 * Stand-in for a Shoutcast stream server, which no package registry serves. It is not part of the
 * app: a small working replacement for trying live streams and their track info by hand. JDK only,
 * one file, run from the project folder:
 *
 *   java stubs/ShoutcastServer.java <port> <audio file> <max listeners> <song title> [bitrate]
 *
 * On 127.0.0.1 at the given port it streams the audio file, looped and paced at its bitrate, to each
 * client of any path but /7.html, and serves /7.html from its own state as
 *   <html><body>current,status,peak,max,unique,bitrate,song title</body></html>
 * current: listeners connected now; status: 1, the file is always on the air; peak: the most
 * listeners connected at once so far; max: as given; unique: distinct client addresses among the
 * current listeners; bitrate (kbit/s): as given, else read from the file's WAV header, else 0.
 * It runs until it is stopped (Ctrl-C).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ShoutcastServer
{
    private final byte[] audio;
    private final String contentType;
    private final int maxListeners;
    private final String songTitle;
    private final int bitrate;

    /** Where the looped part starts: past a WAV file's header, else 0. */
    private int dataOffset;
    /** The WAV header, sent once at the start of each stream, else empty. */
    private byte[] header = new byte[0];

    /** Listeners connected now, by client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    ShoutcastServer( byte[] audio, String fileName, int maxListeners, String songTitle, int bitrate )
    {
        this.audio = audio;
        this.contentType = fileName.toLowerCase().endsWith( ".wav" ) ? "audio/wav"
                : fileName.toLowerCase().endsWith( ".mp3" ) ? "audio/mpeg" : "application/octet-stream";
        this.maxListeners = maxListeners;
        this.songTitle = songTitle;
        int wavBitrate = readWavHeader();
        this.bitrate = bitrate >= 0 ? bitrate : wavBitrate;
    }

    /**
     * Finds the fmt and data chunks of a WAV file. Returns its bitrate in kbit/s, or 0 when the file
     * is no WAV file. The header kept for sending declares endless sizes, as a stream has no end.
     */
    private int readWavHeader()
    {
        if ( audio.length < 12 || !"RIFF".equals( ascii( 0 ) ) || !"WAVE".equals( ascii( 8 ) ) ) {
            return 0;
        }
        int byteRate = 0;
        for ( int chunk = 12; chunk + 8 <= audio.length; chunk += 8 + ( littleEndian( chunk + 4 ) + 1 & ~1 ) ) {
            String id = ascii( chunk );
            if ( "fmt ".equals( id ) && chunk + 20 <= audio.length ) {
                // fmt: format (2 bytes), channels (2), sample rate (4), byte rate (4)
                byteRate = littleEndian( chunk + 16 );
            } else if ( "data".equals( id ) ) {
                dataOffset = chunk + 8;
                header = Arrays.copyOf( audio, dataOffset );
                Arrays.fill( header, 4, 8, (byte) 0xff );
                Arrays.fill( header, chunk + 4, chunk + 8, (byte) 0xff );
                break;
            }
        }
        return (int) Math.round( byteRate * 8 / 1000.0 );
    }

    private String ascii( int offset )
    {
        return new String( audio, offset, 4, StandardCharsets.US_ASCII );
    }

    private int littleEndian( int offset )
    {
        return ( audio[offset] & 0xff ) | ( audio[offset + 1] & 0xff ) << 8
                | ( audio[offset + 2] & 0xff ) << 16 | ( audio[offset + 3] & 0xff ) << 24;
    }

    private synchronized void join( String address )
    {
        listeners.merge( address, 1, Integer::sum );
        peakListeners = Math.max( peakListeners, ++currentListeners );
    }

    private synchronized void leave( String address )
    {
        listeners.computeIfPresent( address, ( key, count ) -> count > 1 ? count - 1 : null );
        --currentListeners;
    }

    /**
     * The status page, from the state at this moment.
     */
    synchronized String statusPage()
    {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + listeners.size() + "," + bitrate + "," + songTitle + "</body></html>";
    }

    void handle( HttpExchange exchange ) throws IOException
    {
        if ( "/7.html".equals( exchange.getRequestURI().getPath() ) ) {
            byte[] page = statusPage().getBytes( StandardCharsets.UTF_8 );
            exchange.getResponseHeaders().set( "Content-Type", "text/html; charset=UTF-8" );
            exchange.sendResponseHeaders( 200, page.length );
            exchange.getResponseBody().write( page );
            exchange.close();
            return;
        }

        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set( "Content-Type", contentType );
        exchange.getResponseHeaders().set( "icy-br", String.valueOf( bitrate ) );
        exchange.sendResponseHeaders( 200, 0 );
        join( address );
        try ( OutputStream out = exchange.getResponseBody() ) {
            out.write( header );
            long sent = 0;
            long start = System.nanoTime();
            for ( int position = dataOffset; ; ) {
                int count = Math.min( 4096, audio.length - position );
                out.write( audio, position, count );
                out.flush();
                position = position + count < audio.length ? position + count : dataOffset;
                sent += count;
                if ( bitrate > 0 ) {
                    // Keep to the bitrate, as a live stream does: wait until the bytes sent are due.
                    long dueNanos = sent * 8_000_000L / bitrate;
                    long waitMillis = ( dueNanos - ( System.nanoTime() - start ) ) / 1_000_000L;
                    if ( waitMillis > 0 ) {
                        Thread.sleep( waitMillis );
                    }
                }
            }
        } catch ( IOException | InterruptedException e ) {
            // The listener went away.
        } finally {
            leave( address );
            exchange.close();
        }
    }

    public static void main( String[] args ) throws IOException
    {
        if ( args.length < 4 ) {
            System.err.println( "usage: java stubs/ShoutcastServer.java <port> <audio file> <max listeners> <song title> [bitrate]" );
            System.exit( 2 );
        }
        int port = Integer.parseInt( args[0] );
        byte[] audio = Files.readAllBytes( Paths.get( args[1] ) );
        if ( audio.length == 0 ) {
            System.err.println( "empty audio file: " + args[1] );
            System.exit( 2 );
        }
        ShoutcastServer server = new ShoutcastServer( audio, args[1], Integer.parseInt( args[2] ), args[3],
                args.length > 4 ? Integer.parseInt( args[4] ) : -1 );

        HttpServer httpServer = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        httpServer.createContext( "/", server::handle );
        // Each listener holds a thread for as long as it listens.
        httpServer.setExecutor( Executors.newCachedThreadPool() );
        httpServer.start();
        System.out.println( "Stream server stand-in on http://127.0.0.1:" + port + "/ (" + server.bitrate
                + " kbit/s; status page /7.html)" );
    }
}
