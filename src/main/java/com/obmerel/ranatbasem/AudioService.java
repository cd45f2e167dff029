package com.obmerel.ranatbasem;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it for its state and send it
 * intents for play, pause, stop, next and previous. Every change is sent as a local broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's states. Their names go out in the STATE extra of STATE_CHANGED.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.obmerel.ranatbasem.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obmerel.ranatbasem.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obmerel.ranatbasem.audio.action.STOP";
    private static final String ACTION_NEXT = "com.obmerel.ranatbasem.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.obmerel.ranatbasem.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.obmerel.ranatbasem.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.obmerel.ranatbasem.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.obmerel.ranatbasem.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obmerel.ranatbasem.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The download cache that the screen uses; a track it holds as a file plays from that file.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * The service while it runs. The playlist manager hands playlists over through the static
     * onPlaylistLoaded and onPlaylistExpanded, as it has no handle on the service.
     */
    private static volatile AudioService runningService;

    /**
     * Where the next track starts, in ms, while resume is enabled. It is cleared once used.
     */
    public int startPosition;

    private boolean resumeEnabled = true;
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    private int playerType;

    /**
     * The playlist id and track of a PLAY intent that waits for its playlist to be loaded.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler( Looper.getMainLooper() );

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this );
        runningService = this;
    }

    @Override
    public IBinder onBind( Intent intent ) {
        return new LocalBinder<AudioService>( this );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        String action = intent != null ? intent.getAction() : null;

        if ( ACTION_PLAY.equals( action ) ) {
            playerType = intent.getIntExtra( EXTRA_PLAYER_TYPE, playerType );
            int index = intent.getIntExtra( EXTRA_TRACK_INDEX, -1 );
            String playlistId = intent.getStringExtra( EXTRA_PLAYLIST_ID );

            if ( playlistId != null && ( playlist == null || !playlistId.equals( playlist.id ) ) ) {
                // The playlist is not here (the screen is gone): have it loaded, then play the
                // track once the manager hands it over through onPlaylistLoaded.
                PendingIntent loadIntent = intent.getParcelableExtra( EXTRA_PLAYLIST_LOAD_INTENT );
                if ( loadIntent != null ) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch ( PendingIntent.CanceledException e ) {
                        e.printStackTrace();
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play( index );
            }
        } else if ( ACTION_PAUSE.equals( action ) ) {
            pause();
        } else if ( ACTION_STOP.equals( action ) ) {
            stop();
            stopSelf();
        } else if ( ACTION_NEXT.equals( action ) ) {
            if ( playlist != null && playlist.next( Playlist.AdvanceReason.MANUAL ) ) {
                playCurrentTrack();
            }
        } else if ( ACTION_PREVIOUS.equals( action ) ) {
            if ( playlist != null && playlist.previous() ) {
                playCurrentTrack();
            }
        }
        // START (the screen's bind intent) needs nothing beyond the running service.

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        if ( runningService == this ) {
            runningService = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    /**
     * The title of the track being played or last played.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist( Playlist playlist ) {
        this.playlist = playlist;
    }

    /**
     * While enabled, the next track starts at startPosition.
     */
    public void setResumeEnabled( boolean enabled ) {
        resumeEnabled = enabled;
    }

    /**
     * The position in ms, or -1 without prepared media.
     */
    public int getCurrentPosition() {
        return hasMedia() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The length of the track in ms, or -1 without prepared media.
     */
    public int getDuration() {
        return hasMedia() ? mediaPlayer.getDuration() : -1;
    }

    /**
     * Whether a track is prepared, playing or paused.
     */
    public boolean hasMedia() {
        return mediaPlayer != null && ( state == State.Playing || state == State.Paused );
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Whether the track plays from its URL rather than from the app or a downloaded file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Seeks the prepared track and broadcasts the new position.
     */
    public void seekTo( int ms ) {
        if ( hasMedia() ) {
            mediaPlayer.seekTo( ms );
            broadcast( new Intent( "com.obmerel.ranatbasem.broadcast.POSITION_CHANGED" )
                    .putExtra( "com.obmerel.ranatbasem.extra.SEEK_POSITION", ms ) );
        }
    }

    /**
     * The track being played or last played, or null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode( Playlist.RepeatMode repeatMode ) {
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Called by the playlist manager, on its worker thread, with a playlist it loaded.
     */
    public static void onPlaylistLoaded( Playlist playlist ) {
        handOver( playlist );
    }

    /**
     * Called by the playlist manager, on its worker thread, with a playlist it expanded.
     */
    public static void onPlaylistExpanded( Playlist playlist ) {
        handOver( playlist );
    }

    private static void handOver( final Playlist newPlaylist ) {
        final AudioService service = runningService;
        if ( service != null && newPlaylist != null ) {
            service.handler.post( new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist( newPlaylist );
                }
            } );
        }
    }

    /**
     * Plays the track that waits for this playlist, or else replaces the held playlist of the
     * same id, keeping the current track selected where it now is.
     */
    private void takePlaylist( Playlist newPlaylist ) {
        if ( newPlaylist.id != null && newPlaylist.id.equals( pendingPlaylistId ) ) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            play( pendingTrackIndex );
        } else if ( newPlaylist.isSameAs( playlist ) && newPlaylist != playlist ) {
            for ( int i = 0, count = newPlaylist.size(); i < count; i++ ) {
                if ( AudioItem.isSameItem( newPlaylist.getItem( i ), currentItem ) ) {
                    newPlaylist.setCurrentIndex( i );
                    break;
                }
            }
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    /**
     * Plays the track at index; -1 plays the first. The current track resumes when paused and
     * goes on when already playing.
     */
    private void play( int index ) {
        if ( playlist == null ) {
            return;
        }
        if ( index == -1 ) {
            index = 0;
        }
        if ( !playlist.isValidIndex( index ) ) {
            return;
        }

        if ( state != State.Stopped && playlist.isCurrentIndex( index )
                && AudioItem.isSameItem( playlist.getItem( index ), currentItem ) ) {
            if ( state == State.Paused ) {
                mediaPlayer.start();
                setState( State.Playing );
            }
            return;
        }

        playlist.setCurrentIndex( index );
        playCurrentTrack();
    }

    /**
     * Starts the playlist's current track from its source: an asset of the playlist's folder, a
     * file of the download cache, or else its URL.
     */
    private void playCurrentTrack() {
        AudioItem item = playlist.getCurrentItem();
        if ( item == null ) {
            return;
        }

        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        broadcast( new Intent( "com.obmerel.ranatbasem.broadcast.TRACK_CHANGED" ) );
        broadcast( new Intent( "com.obmerel.ranatbasem.broadcast.NOW_PLAYING_TEXT_CHANGED" )
                .putExtra( "com.obmerel.ranatbasem.extra.NOW_PLAYING_TEXT", nowPlayingText ) );

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener( this );
        mediaPlayer.setOnCompletionListener( this );
        mediaPlayer.setOnErrorListener( this );
        try {
            if ( item.isAsset() ) {
                String folder = playlist.folder;
                String fileUri = folder != null && !"".equals( folder ) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd( fileUri );
                mediaPlayer.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
                fd.close();
                streaming = false;
            } else {
                String path = item.trackType.isLiveStream() ? null : getCachedPath( item.uri );
                streaming = path == null;
                mediaPlayer.setDataSource( streaming ? item.uri : path );
            }
            setState( State.Preparing );
            mediaPlayer.prepareAsync();
        } catch ( Exception e ) {
            // openFd and setDataSource throw for a source that cannot be played
            e.printStackTrace();
            onError( mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0 );
        }
    }

    /**
     * The file the download cache holds for uri, or null when there is none on disk.
     */
    private String getCachedPath( String uri ) {
        AudioCacheMap map = AudioCacheService.getCacheMap( AUDIO_CACHE_FILENAME );
        if ( map != null && map.hasFile( uri ) ) {
            String path = map.getItemPath( uri );
            if ( path != null && path.length() > 0 && new File( path ).exists() ) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        if ( state == State.Playing ) {
            mediaPlayer.pause();
            setState( State.Paused );
        }
    }

    private void stop() {
        releasePlayer();
        if ( state != State.Stopped ) {
            setState( State.Stopped );
        }
    }

    private void releasePlayer() {
        if ( mediaPlayer != null ) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared( MediaPlayer mp ) {
        if ( resumeEnabled && startPosition > 0 ) {
            mp.seekTo( startPosition );
        }
        startPosition = 0;
        mp.start();
        setState( State.Playing );
    }

    /**
     * Moves on by the playlist's modes: ONE_TRACK plays the track again, ALL_TRACKS wraps round
     * and OFF stops after the last track. A MANUAL playlist stops after each track.
     */
    @Override
    public void onCompletion( MediaPlayer mp ) {
        if ( playlist != null && playlist.advanceMode != Playlist.AdvanceMode.MANUAL
                && playlist.next( Playlist.AdvanceReason.COMPLETED ) ) {
            playCurrentTrack();
        } else {
            stop();
        }
    }

    /**
     * Stops and broadcasts the error after the state, so the message stays on the screen.
     */
    @Override
    public boolean onError( MediaPlayer mp, int what, int extra ) {
        stop();
        broadcast( new Intent( "com.obmerel.ranatbasem.broadcast.ERROR" )
                .putExtra( "com.obmerel.ranatbasem.extra.ERROR_MESSAGE", getString( R.string.unable_to_play_track, nowPlayingText ) ) );
        return true;
    }

    private void setState( State newState ) {
        state = newState;
        if ( playlist != null ) {
            playlist.playerState = newState;
        }
        broadcast( new Intent( "com.obmerel.ranatbasem.broadcast.STATE_CHANGED" )
                .putExtra( "com.obmerel.ranatbasem.extra.STATE", newState.name() )
                .putExtra( "com.obmerel.ranatbasem.extra.PLAYER_TYPE", playerType ) );
    }

    private void broadcast( Intent intent ) {
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastManager.sendBroadcast( intent );
    }
}
