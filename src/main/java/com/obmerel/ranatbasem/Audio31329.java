/*
 * Shows a playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist comes from Audio31329_PlaylistManager, either loaded from a
 * saved file or expanded from resource arrays. The manager answers with local broadcasts, and the
 * result is read back from its static current playlist and merged into the service's playlist.
 * onStart binds both services and registers three local receivers, and onStop undoes all of it, so
 * callbacks and broadcasts reach the views only between those calls. The playlist field, the two
 * service references and the stored shuffle and repeat modes are shared by the receivers, the
 * background CacheRefreshTask, the options menu and the long-press context menu, whose group id
 * picks the action and whose item id carries the track position.
 */
package com.obmerel.ranatbasem;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Simple native Android audio-streaming Activity
 */
public class Audio31329 extends AndromoActivity
        implements View.OnClickListener,
        MusicAdapter.OnClickListener, MusicAdapter.OnContextMenuListener {

    /**
     * Receives the AudioService broadcasts registered in onStart (state, position, now-playing
     * text, track change and error) and mirrors them onto the seek bar, time labels, title and
     * play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            // Broadcast notifications from audio service
            String action = intent.getAction();

            // Runs before the action is even read, so every broadcast, errors included, is dropped
            // while the service holds a different playlist than this screen. Playback started from
            // another screen therefore cannot move these controls.
            if ( !isCurrentPlaylistPlaying() ) {
                return;
            }

            // Handle the audio service state broadcast
            if ( "com.obmerel.ranatbasem.broadcast.STATE_CHANGED".equals( action ) ) {
                String stateText = intent.getStringExtra( "com.obmerel.ranatbasem.extra.STATE" );
                intent.getIntExtra( "com.obmerel.ranatbasem.extra.PLAYER_TYPE", 0 );
                // The STATE extra must hold the exact name of an AudioService.State constant.
                // Enum.valueOf throws for any other name, and for a missing extra.
                AudioService.State state = AudioService.State.valueOf( stateText );

                switch( state ) {

                    // The seek bar may have been cleared by onStop, so it is looked up again from
                    // the layout before being reset to the start.
                    case Stopped:
                        if ( seekBar == null ) {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }

                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );

                        stopBlinking();

                        // Clear text when stopped
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                            // Skipped when the title already shows the no_track placeholder, so a
                            // stop never blanks the placeholder out.
                            setTrackTitleText( "" );
                        }
                        break;

                    // While the service prepares the next item, its now-playing text is shown and
                    // the pause button is shown in place of play. Progress and elapsed time
                    // restart at zero, because the previous track's position no longer applies.
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitleText( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );

                        stopBlinking();

                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText( "0:00" );
                        break;

                    // updateControls reads the new duration and position and starts
                    // progressUpdater, so the seek bar moves once playback actually begins rather
                    // than at Preparing.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons( true );

                        stopBlinking();
                        break;

                    // Blinking continues until a Stopped, Preparing or Playing broadcast, or
                    // updateControls with no matching playlist, calls stopBlinking.
                    case Paused:
                        // Show the play button
                        updatePlayPauseButtons( false );

                        // Blink the current time while paused
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Need to refresh the adapter after a state change to show the playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else if ( "com.obmerel.ranatbasem.broadcast.POSITION_CHANGED".equals( action ) ) {
                // Ignored while the seek bar has not been resolved, which is the case after onStop
                // until updateControls or a Stopped broadcast looks it up again. The position is
                // in the same unit as the duration that updateControls sets as the bar's maximum.
                if ( seekBar != null ) {
                    int position = intent.getIntExtra( "com.obmerel.ranatbasem.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeUtils.formatTime( position ) );
                }
            } else if ( "com.obmerel.ranatbasem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String nowPlayingText = intent.getStringExtra( "com.obmerel.ranatbasem.extra.NOW_PLAYING_TEXT" );
                // An empty or missing text becomes the no_track placeholder. A real text is
                // replaced by an empty string while the service is stopped and the title is not
                // already the placeholder. Example: a stopped service reporting a track name
                // blanks a title that showed that name, but replaces a placeholder title with the
                // name.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    // No text received
                    nowPlayingText = getString( R.string.no_track );
                } else if ( audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                    // Clear the text while stopped
                    nowPlayingText = "";
                }
                setTrackTitleText( nowPlayingText );
            } else if ( "com.obmerel.ranatbasem.broadcast.TRACK_CHANGED".equals( action ) ) {

            } else if ( "com.obmerel.ranatbasem.broadcast.ERROR".equals( action ) ) {
                // A null message leaves the current title as it is. Otherwise the message replaces
                // the title until the next state or text broadcast.
                String errorMessage = intent.getStringExtra( "com.obmerel.ranatbasem.extra.ERROR_MESSAGE" );

                if ( errorMessage != null ) {
                    setTrackTitleText( errorMessage );
                }
            }
        }
    }

    /**
     * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * schedulePlaylistLoad, loadPlaylistFromResources and savePlaylist. Loaded and expanded
     * playlists are not carried in the intent; they are read back from
     * Audio31329_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            // Broadcast notifications from the playlist manager
            String action = intent.getAction();

            if ( "com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be made against the new list. It is true when the service has
                // no playlist or still holds the same list as this screen's old one; only then is
                // the service switched to the freshly loaded copy.
                boolean serviceOnOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // The modes are captured before the swap and written onto the loaded playlist. The
                // stored preferences, or the old playlist's modes as a fallback, therefore
                // override whatever modes were saved in the playlist file.
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();

                // Null here means the manager has no current playlist, and the whole update,
                // including the save, is skipped.
                Playlist loadedPlaylist = Audio31329_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    // syncServicePlaylist works out which index of the new list is the track the
                    // service is playing, copies the service state, and stores the list on the
                    // service when the service is on a matching list.
                    syncServicePlaylist( playlist );

                    // Update playlist-related views
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // Writes the list back through the manager so the restored shuffle and repeat
                    // modes are persisted in the playlist file as well.
                    savePlaylist();

                    if ( serviceOnOldPlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // Covers the case where the service was paused before the list arrived.
                    // updateControls does not start blinking by itself, so the paused indicator
                    // would otherwise not blink.
                    if ( audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused ) {
                        // Always blink while paused
                        startBlinking();
                    }
                }
            } else if ( "com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )  {
                // No playlist was loaded from disk, so restore the default one from resources
                loadPlaylistFromResources();
            } else if ( "com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Same steps as PLAYLIST_LOADED, without an explicit save, because
                // loadPlaylistFromResources already asked the manager to save after expanding.
                boolean serviceOnOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Playlist has been expanded from the static resources in the apk.
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio31329_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null ) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    syncServicePlaylist( playlist );

                    // Update playlist-related views
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if (serviceOnOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not an expanded playlist was found, so the spinner started by
                // loadPlaylistFromResources always ends on this reply.
                stopRefreshAnimation();
            } else if ("com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore
            } else if ( "com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // The status must be the name of a PlaylistStatus constant for valueOf. Only
                // ERROR_EXPANDING has an effect, ending the refresh spinner; other statuses change
                // nothing.
                String statusString = intent.getStringExtra( "com.obmerel.ranatbasem.PlaylistManager.extra.STATUS" );
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            // Ignore other errors
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions. Neither action changes any
     * state here; a receipt simply returns.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            // Broadcast notifications from SetRingtoneService
            String action = intent.getAction();

            if ("com.obmerel.ranatbasem.SetRingtoneService.RINGTONE_SET".equals( action )) {
                return;
            } else if ("com.obmerel.ranatbasem.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Reconciles this playlist's cache entries with the files on external storage and with what
     * the audio service is playing, off the main thread. It returns whether any entry was written
     * so that onPostExecute can redraw the list. The activity field must be set before execute;
     * the cache connection does this, and onStop cancels the task.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        Audio31329 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no playlist or no bound cache service there is nothing to reconcile; false
            // means the list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wroteToCache = false;

                // Both read-write and read-only mounts count as available because only the
                // existence of files is checked. When storage is unmounted every downloaded entry
                // is treated as missing and reset.
                String state = Environment.getExternalStorageState();
                // We can at least read the media
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // The network state only decides whether queued downloads are restarted; disk and
                // playback checks run without a network too.
                boolean hasAnyNetwork = NetworkUtils.isConnected();

                // With a service, a second pass also corrects PLAYING, STREAMING and PAUSED
                // states. Without one, only the disk checks in the other loop run.
                if (activity.audioService != null) {
                    // The current item only matters when both sides hold the same list; otherwise
                    // the placeholder from AudioItem.empty() stands in, and every use of
                    // isCurrentItem is also guarded by activityPlaylistIsServicePlaylist.
                    boolean activityPlaylistIsServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (activityPlaylistIsServicePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // The loop checks cancellation on each item, so a cancel from onStop stops it
                    // partway and returns whatever wroteToCache has collected.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            // Both uris go through AudioItem.normalizeUri and are compared
                            // ignoring case. Any null uri makes the item count as not current.
                            boolean isCurrentItem = currentItem != null && item.uri != null && currentItem.uri != null ?
                                    AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                            AudioItem.normalizeUri(currentItem.uri)) : false;
                            if (activity.audioCacheService.isCached(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // An entry flagged as downloaded whose file is missing (storage
                                // unavailable, empty filename or absent file) has its flag cleared
                                // so the list stops showing it as downloaded.
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = externalStorageAvailable && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.filename)).exists();
                                    if (!cacheExists) {
                                        // Cache entry exists in memory, but not on disk
                                        activity.audioCacheService.setDownloaded( itemUri, false );
                                        wroteToCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry whose state says DOWNLOADED but whose flag is not
                                    // set is repaired either way. The flag is set when the file
                                    // exists, otherwise the state is reset to NONE, and both count
                                    // as a write.
                                    boolean cacheExists = externalStorageAvailable && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.filename)).exists();

                                    if (cacheExists) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    wroteToCache = true;
                                }

                                // Queued entries are only handed to downloadAudio when a network
                                // is connected and the item is downloadable and not a live stream;
                                // other queued entries stay queued.
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                if (hasAnyNetwork && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(item.uri);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked as playing or streaming that is not
                                    // the service's current item is set to STOPPED, so at most the
                                    // current item shows a playback state.
                                    if (!activityPlaylistIsServicePlaylist || !isCurrentItem) {
                                        // Stop any item that is no longer being played
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                        wroteToCache = true;
                                    }
                                }
                            }

                            // Runs for the current item even when it has no cache entry. A stopped
                            // service writes nothing, so the entry keeps its previous state.
                            if (activityPlaylistIsServicePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    wroteToCache = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    wroteToCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service the playback state cannot be read, so only the disk
                    // consistency checks from the first branch are repeated.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isCached(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = externalStorageAvailable && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.filename)).exists();
                                    if (!cacheExists) {
                                        // Cache entry exists in memory, but not on disk
                                        activity.audioCacheService.setDownloaded( itemUri, false );
                                        wroteToCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = externalStorageAvailable && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.filename)).exists();
                                    if (cacheExists) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    wroteToCache = true;
                                }
                            }
                        }
                    }
                }

                // True if any setDownloaded or setItemState call ran; a downloadAudio call alone
                // does not count as a write.
                return wroteToCache;
            }

            return false;
        }


        /**
         * Runs on the main thread, which is why the adapter is refreshed here rather than in
         * doInBackground. A cancelled task or a pass with no writes leaves the list untouched.
         */
        @Override
        protected void onPostExecute( Boolean result )
        {
            if ( !isCancelled() && result ) {
                if ( activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    private static boolean enabled = true;
    /**
     * Shared static helper whose canReachParent result decides isParentReachable.
     */
    private static AndromoActivity.ParentNavigator activityHelper = new AndromoActivity.ParentNavigator();

    /**
     * The BroadcastManager for receiving broadcast messages.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheListener playlistLoader;
    /**
     * This screen's playlist. It is replaced by loaded or expanded lists, and after the audio
     * service connects it can be the very same object as the service's playlist, so changes made
     * through either reference are then seen by both.
     */
    private Playlist playlist;
    /**
     * Created each time the cache service connects and cancelled in onStop, so a refresh never
     * outlives the bound cache service.
     */
    private Audio31329.CacheRefreshTask cacheTask;
    private boolean cacheBound;

    /**
     * Whether a playlist file exists that can be loaded instead of the default playlist.
     */
    private boolean playlistExpandable;

    /**
     * Whether the refresh action is shown in the options menu.
     */
    private boolean needRefresh;
    /**
     * Set when a refresh spin is requested before the menu item exists. onCreateOptionsMenu
     * replays it, and it survives recreation through the saved instance state.
     */
    private boolean refreshAnimating;
    /**
     * Null whenever needRefresh is false, because the refresh item is then removed from the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * The duration in milliseconds (ms) between playlist refreshes.
     */
    private static final long PLAYLIST_REFRESH_TIME_LIMIT_MILLISECS = 86400000;

    /**
     * Cache file that the cache service is switched to when it connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * File name sent with every load, save and expand request to the playlist manager, so all
     * three operate on the same stored playlist.
     */
    private static final String AUDIO_PLAYLIST_FILENAME = "Audio31329_playlist.json";

    /**
     * Set in onCreate and used without null checks by several handlers, so those handlers rely on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * Inflated by onCreateDialog for the track info dialog and read by onPrepareDialog to fill it
     * and by onSaveInstanceState to save its scroll position.
     */
    private View trackInfoView;
    private Toast toast = null;

    /** Track info for dialog so info can be reloaded after an orientation change. */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be shown; cleared by its OK button or by cancelling
     * it, and restored from the saved state.
     */
    boolean showingTrackInfo;

    /** The track info being fetched. */
    AudioItem pendingTrack;

    /**
     * The running metadata lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when the lookup reports back.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml treats a uri equal to this value as not new, which makes a live stream's info
     * lookup skip the network task. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Starting tints, overwritten by applyThemeColors when the toolbar theme resolves or when
     * onToolbarSwatchReady supplies a color. normalColor tints the transport buttons and texts,
     * accentColor the shuffle and repeat indicators in their off state.
     */
    private int normalColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * When true, the first track is played once both the playlist and the audio service are ready;
     * it is cleared after one attempt. onCreate resets it to false.
     */
    private boolean playOnLoad;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Position of this class in the activity_000_classes array, or -1 when absent; used to look up
     * the screen title for share text.
     */
    private int activityClassIndex = -1;

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the context menu and
     * the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Last text passed to setTrackTitleText, kept even when the view is missing. It is compared
     * against the no_track placeholder and saved as StatusText.
     */
    private String statusText;

    // View references
    private TextView trackTitleView;
    /**
     * The view references are looked up lazily with findViewById. onStop nulls trackTitleView and
     * seekBar so they are fetched again on the next use.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ids for the legacy managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The request type (1 ringtone, 2 notification, 3 alarm) and track position kept across
     * permission prompts; -1 means nothing is pending. Every outcome, granted or not, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    /**
     * For blinking the time_current textview while paused. Not used while loading or playing.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label. blinkVisible starts false, so the first tick hides
     * the label and the second shows it again, and so on until stopBlinking restores it to
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            if ( timeCurrentView != null ) {
                if ( blinkVisible ) {
                    timeCurrentView.setVisibility( View.VISIBLE );
                } else {
                    timeCurrentView.setVisibility( View.INVISIBLE );
                }
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Created on the thread that constructs the activity, the main thread, and used to move work
     * from background task callbacks onto the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the service position once and reschedules itself one second later while the service is
     * playing. Pausing or stopping ends the chain, and a null seek bar (after onStop) stops it
     * too.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int seekPosition = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the time label then reads
                    // 0:00 instead of a formatted -1.
                    if ( seekPosition != -1 ) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeUtils.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    /**
     * Stores the previous display rotation.
     */
    private int lastRotation = -1;

    /**
     * The track to play after the playlist is loaded.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBound is true between the connection callback and onStop. bindingInProgress keeps
     * onStart from issuing a second bind while one is pending; onStop resets both, but only when
     * the service was bound.
     */
    private boolean serviceBound = false;

    private boolean bindingInProgress = false;

    /**
     * Set from the binder when the service connects and dropped in onDestroy; it stays null until
     * the first connection, so users check it before calling the service.
     */
    private AudioService audioService;

    /**
     * Switches the shared cache service to this screen's cache file, merges any older file into
     * it, and then starts a CacheRefreshTask to reconcile this playlist's entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            String cacheFilename = AUDIO_CACHE_FILENAME;
            // Three cases: a loaded cache under another file is registered and saved under that
            // name before switching; a loaded cache with no file name is switched with true; no
            // loaded cache is switched with false. Nothing happens when the service is already on
            // this file.
            if ( cacheFilename.length() > 0 ) {
                if ( audioCacheService.cacheMap != null ) {
                    if ( !cacheFilename.equals( audioCacheService.currentFile ) ) {
                        if ( audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0 ) {
                            // There is no active cache file on the service
                            audioCacheService.switchCache(cacheFilename, true);
                        } else {
                            // There is already an active cache file on the service
                            AudioCacheService.registerCacheMap( audioCacheService.currentFile, audioCacheService.cacheMap );

                            audioCacheService.saveCache( audioCacheService.currentFile );
                            audioCacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    // No active cache on the service
                    audioCacheService.switchCache(cacheFilename, false);
                }
            }

            // The older per-screen cache file is handed to AudioCacheLoader to be merged into the
            // active cache and deleted, but only when it exists and is not itself the active file.
            String oldCacheFilename = "Audio31329_cache.dat";
            if ( oldCacheFilename.length() > 0 && !AudioCacheService.isNotFound( audioCacheService, oldCacheFilename ) && !oldCacheFilename.equals( audioCacheService.currentFile ) ) {
                // Merge the old cache file into the current one and delete it
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.obmerel.ranatbasem.extra.FILENAME", oldCacheFilename);
                intent.putExtra("com.obmerel.ranatbasem.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // Reconcile the cache entries of this playlist now that the cache is bound.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio31329.this;
            cacheTask.execute();
        }

        // Only the bound flag and playlistLoader are cleared; the audioCacheService reference is
        // kept until the next connection replaces it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * When the audio service connects, the controls are refreshed, a paused service restarts
     * blinking, the two playlists are reconciled, and any pending auto-play starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            updateControls();

            if ( audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused ) {
                // The activity might be starting from a service that was paused
                startBlinking();
            }

            // Sync the service to have the same playlist
            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's list. A matching
                // list is adopted in the other direction, so both sides share one object. A
                // different list is left on the service, and this screen's controls then stay in
                // their stopped state.
                if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    // Store playlist on the service
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled( false );
                } else if ( playlist.isSameAs( servicePlaylist ) ) {
                    // Replace this activity's playlist with the one on the AudioService
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled( false );

                    // The adapter is pointed at the service's object so the list shows the playing
                    // position and state the service maintains.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        ( (MusicAdapter) adapter ).setPlaylist( servicePlaylist );
                    }
                }

                // A requested track index wins over playOnLoad. Both are cleared so auto-play
                // happens at most once per launch.
                if ( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if ( playOnLoad ) {
                    // Play the first track since the list loaded
                    playTrack( 0 );
                    playOnLoad = false;
                }
            }

            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The stored preference comes first. Because the lookup defaults to SEQUENTIAL when the key is
     * missing, the playlist and service fallbacks are reached only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode modeType = loadShufflePreference();

        if ( modeType == null ) {
            if ( playlist != null ) {
                modeType = playlist.shuffleMode;
            } else if ( audioService != null ) {
                modeType = audioService.getShuffleMode();
            } else {
                modeType = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return modeType;
    }

    /**
     * Mirrors getShuffleMode: the stored REPEAT_MODE wins, defaulting to OFF, and the playlist and
     * service fallbacks apply only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode modeType = loadRepeatPreference();

        if ( modeType == null ) {
            if ( playlist != null ) {
                modeType = playlist.repeatMode;
            } else if ( audioService != null ) {
                modeType = audioService.getRepeatMode();
            } else {
                modeType = Playlist.RepeatMode.OFF;
            }
        }

        return modeType;
    }

    /**
     * Builds the share line for a track. Example: title "Song", album "A", artist "B" and no genre
     * give "Song (A, B)"; no album, no artist and genre "Jazz" give "Song (Jazz)". Web links get
     * their uri appended after a space, and a track without a title is described by its uri alone.
     */
    private String describeTrack( AudioItem audioItem )
    {
        String description = "";

        if ( audioItem != null ) {
            if ( audioItem.title != null && audioItem.title.length() > 0 ) {
                description = audioItem.title;

                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String genre = audioItem.genre;
                boolean hasAlbumName = albumName != null && albumName.length() > 0;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // With an album, artist and genre follow it after commas. Without one, the artist
                // comes first and the genre gets a comma only when an artist was written.
                if ( hasAlbumName || hasArtistName || hasGenre ) {
                    description += " (";
                    if ( hasAlbumName ) {
                        description += albumName;
                        if ( hasArtistName ) {
                            description += ", " + artistName;
                        }

                        if ( hasGenre ) {
                            description += ", " + genre;
                        }
                    } else {
                        if ( hasArtistName ) {
                            description += artistName;
                        }

                        if ( hasGenre ) {
                            description += ( hasArtistName ? ", " : "" ) + genre;
                        }
                    }
                    description += ")";
                }

                if ( audioItem.isWebLink() ) {
                    if ( description.length() > 0 ) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else if ( audioItem.uri != null && audioItem.uri.length() > 0 )  {
                // Used only when there is no title; an item with neither title nor uri produces an
                // empty description inside the listening_to text.
                description = audioItem.uri;
            }
        }

        // The result is wrapped in the listening_to resource string, so even an empty description
        // yields that string's surrounding text.
        return getString( R.string.listening_to, description );
    }

    /**
     * Sets the adapter's playlist and starts any pending playback.
     */
    private void refreshPlaylistView()
    {
        // Without a recycler there is nothing to show, and the pending auto-play is left untouched
        // for a later call.
        if ( recyclerView == null ) return;

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new MusicAdapter( this, this, this, playlist ) );
        } else {
            MusicAdapter adapter = (MusicAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        restoreListPosition();

        // Auto-play only starts when the service is stopped, or paused on a different list, so an
        // ongoing session is not interrupted. autoPlayTrack is cleared even when it did not play;
        // playOnLoad is cleared only when both the playlist and the service exist, so an early
        // load leaves it for the connection callback.
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean isServicePlaylist = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !isServicePlaylist ) ) {
                    // Automatically play after loading
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            } else {
                if ( !playOnLoad ) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !isServicePlaylist ) ) {
                    // Play the first track since the list loaded
                    playTrack( 0 );
                }
            }
            playOnLoad = false;
        }
    }

    /**
     * Shuffle and repeat modes live in a named preferences file that any screen opening the same
     * name can see, while the list position uses this activity's own private preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences( "com.obmerel.ranatbasem.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Enum.valueOf requires the stored string to be a RepeatMode constant name; OFF is the value
     * when nothing was stored.
     */
    private Playlist.RepeatMode loadRepeatPreference() {
        Playlist.RepeatMode modeType = null;

        SharedPreferences sp = getAudioPreferences();
        if ( sp != null ) {
            modeType = Playlist.RepeatMode.valueOf( sp.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        }

        return modeType;
    }

    /**
     * Same rules as loadRepeatPreference for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShufflePreference() {
        Playlist.ShuffleMode modeType = null;

        SharedPreferences sp = getAudioPreferences();
        if ( sp != null ) {
            modeType = Playlist.ShuffleMode.valueOf( sp.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }

        return modeType;
    }

    private SharedPreferences getPlaylistPreferences() {
        return getPreferences( Context.MODE_PRIVATE );
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to the top when none
     * was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences sp = getPlaylistPreferences();
        if ( sp != null ) {
            int listIndex = sp.getInt( "listIndex", 0 );

            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( listIndex );
            }
        }
    }

    /**
     * Called from onPause and before a refresh. Besides the scroll index it stores the playlist's
     * player state name and current index. commit writes synchronously before returning.
     */
    private void saveListPosition()
    {
        if ( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The value is NO_POSITION when no row is fully visible, so position 0 is stored instead.
            if ( listIndex == RecyclerView.NO_POSITION ) {
                listIndex = 0;
            }

            SharedPreferences sp = getPlaylistPreferences();
            if ( sp != null ) {
                SharedPreferences.Editor editor = sp.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", listIndex );
                    if ( playlist != null ) {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports buffering
     * or playing and the service holds this screen's playlist; every other combination shows play.
     */
    private void updatePlayPauseButtons( boolean buffering ) {
        if ( buffering && isCurrentPlaylistPlaying() ) {
            if ( playButton == null ) {
                playButton = ( ImageButton ) findViewById( R.id.play );
            }
            if ( playButton != null ) {
                playButton.setVisibility( View.GONE );
            }
            if ( pauseButton == null ) {
                pauseButton = ( ImageButton ) findViewById( R.id.pause );
            }
            if ( pauseButton != null ) {
                pauseButton.setVisibility( View.VISIBLE );
            }
        } else {
            if ( playButton == null ) {
                playButton = ( ImageButton ) findViewById( R.id.play );
            }
            if ( playButton != null ) {
                playButton.setVisibility( View.VISIBLE );
            }
            if ( pauseButton == null ) {
                pauseButton = ( ImageButton ) findViewById( R.id.pause );
            }
            if ( pauseButton != null ) {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Plays the track at the given position of the playlist.
     *
     * @param position The index of the track in the playlist
     */
    private void playTrack( int position ) {
        // The index is moved even when the lookup below fails or no service is bound, so the list
        // selection reflects the tapped row.
        if ( playlist != null ) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter rather than the playlist, so a missing adapter or an
        // empty row ends the call without contacting the service.
        MusicAdapter adapter = (MusicAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem( position ) : null;
        if ( audioItem == null ) {
            return;
        }

        // The whole playlist is handed to the service with resume disabled, and the play action
        // carries only the index to start from.
        if ( audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setResumeEnabled( false );

            Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            serviceIntent.putExtra( "com.obmerel.ranatbasem.extra.TRACK_INDEX", position );

            // startService keeps playback running after the screen unbinds; the bind that follows
            // is only for controlling it.
            startService( serviceIntent );

            // Forces the title view to be looked up again, which also makes updateControls replace
            // the title with the service's now-playing text.
            trackTitleView = null;

            // When already bound, the controls are refreshed right away; otherwise the connection
            // callback refreshes them.
            if ( !serviceBound ) {
                bindingInProgress = true;
                bindService( serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
            } else {
                updateControls();
            }
        }
    }

    /**
     * Entry point for setting a track as ringtone, notification or alarm sound once write-settings
     * access is granted. The type doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void startSetAudioWithPermission( int type, int position ) {
        pendingRequestCode = type;
        pendingRequestValue = position;

        int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );

        // Without storage permission the request is made either after an explanation dialog, whose
        // negative button or cancel clears the pending values, or directly with the type as
        // request code.
        if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {

            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

                String message = getString( R.string.file_save_permission_request );

                showConfirmDialog( message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Audio31329.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                } );
            } else {
                ActivityCompat.requestPermissions( this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type );
            }

        } else {
            // Groups 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
            switch ( type ) {
                case 1:
                    setAudioAsType( position, RingtoneManager.TYPE_RINGTONE );
                    break;

                case 2:
                    setAudioAsType( position, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case 3:
                    setAudioAsType( position, RingtoneManager.TYPE_ALARM );
                    break;

                default:
                    break;
            }

            // The direct path completes here, so the pending values are cleared immediately.
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Asks the user to grant write-settings access. The positive button opens the system settings
     * screen with request code 50, and onActivityResult resumes the pending request from there.
     */
    private void requestWriteSettingsPermission( int type, int position ) {
        pendingRequestCode = type;
        pendingRequestValue = position;

        showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which ) {
                switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                        // The package uri makes the settings screen open directly on this app's
                        // entry.
                        intent.setData( Uri.parse( "package:com.obmerel.ranatbasem" ) );
                        startActivityForResult( intent, 50 );
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel( DialogInterface dialog ) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        } );
    }

    /**
     * Checks in order: writable external storage, a playlist, a valid index, a non-live track, and
     * telephony support when the type is a ringtone. The first failure shows a toast; passing all
     * sends the item, playlist folder and type to SetRingtoneService.
     */
    private void setAudioAsType( int position, int type ) {
        boolean storageMounted = isExternalStorageMounted();

        if ( storageMounted ) {
            if ( playlist != null ) {
                AudioItem audioItem = null;
                if ( playlist.isValidIndex( position ) ) {
                    audioItem = playlist.getItem( position );
                }

                if ( audioItem != null ) {

                    // Live streams cannot be stored as a sound, so they are refused with the
                    // type's display name in the message.
                    if ( audioItem.trackType.isLiveStream() ) {
                        String unableToSetRingtone = getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) );
                        Toast.makeText( this, unableToSetRingtone, Toast.LENGTH_LONG ).show();
                    } else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    } else {
                        // The folder travels with the item because asset tracks are stored under
                        // the playlist's folder.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.obmerel.ranatbasem.SetRingtoneService.AUDIO_ITEM", audioItem );
                        intent.putExtra( "com.obmerel.ranatbasem.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.obmerel.ranatbasem.SetRingtoneService.RINGTONE_TYPE", type );
                        startService( intent );
                    }

                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Asks the playlist manager to load the playlist file.
     *
     * @param maxAgeMillisecs The maximum age of the playlist file
     */
    private void schedulePlaylistLoad( long maxAgeMillisecs )
    {
        // Asks the manager to load the saved playlist file, passing the maximum file age; the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
        Intent intent = new Intent( "com.obmerel.ranatbasem.Audio31329.PlaylistManager.action.LOAD", null, this, Audio31329_PlaylistManager.class );
        intent.putExtra( "com.obmerel.ranatbasem.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME );
        intent.putExtra( "com.obmerel.ranatbasem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs );
        startService( intent );
    }

    /**
     * Fills the track info fields for a live stream. Artist, album and year are cleared so the
     * dialog hides those sections.
     */
    private void setTrackInfo( AudioItem item, ShoutcastInfo info )
    {
        String shoutcast;
        // Metadata counts as retrieved only when it is non-null and a different object from
        // ShoutcastInfo.empty(); the comparison is by reference.
        if ( info != null && info != ShoutcastInfo.empty() ) {
            // Retrieved shoutcast metadata
            String lineSeparator = System.getProperty( "line.separator" );

            // Example: track title "Radio" and song title "News" give "Radio", a blank line, then
            // "News". An empty song title leaves only the track title.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

            // A nonzero status selects the online text; the listener counts, peak, maximum and
            // bitrate follow on separate lines.
            shoutcast = getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) +
                lineSeparator + getString( R.string.metadata_current_listeners, info.currentListeners, info.listenerLimit ) +
                lineSeparator + getString( R.string.metadata_peak_listeners, info.peakListeners ) +
                lineSeparator + getString( R.string.metadata_max_listeners, info.maxListeners ) +
                lineSeparator + getString( R.string.metadata_bitrate, info.bitrate );
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata task's listener. The pending fields are cleared at once, while
     * dialog changes are posted to the handler so they run on the UI thread.
     */
    private void onTrackInfoFetched(final AudioItem item, final ShoutcastInfo info)
    {
        this.pendingTask = null;
        this.pendingTrack = null;

        if ( handler != null ) {
            // The progress dialog is removed first so the info dialog replaces it instead of
            // stacking on top of it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog( DIALOG_GETTING_TRACK_INFO );

                    setTrackInfo( item, info );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog( DIALOG_TRACK_INFO );

                    isNewHtml( item.uri );
                }
            } );
        }
    }

    /**
     * Merges the new playlist with the one on the AudioService and stores it there,
     * keeping the currently playing track selected.
     */
    private void syncServicePlaylist( Playlist newPlaylist ) {
        // Does nothing without a bound service or a new playlist. With no playlist on the service,
        // the new list is simply stored there.
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.ensureInitialized();
                Playlist currentPlaylist = playlist;
                boolean samePlaylist = true;
                // The screen's current playlist counts as the same as the service's when they are
                // one object or when every listed field matches; a null playlist counts as
                // different.
                if ( currentPlaylist != servicePlaylist ) {
                    if ( currentPlaylist != null ) {
                        if ( !ObjectUtils.equal( servicePlaylist.advanceMode, currentPlaylist.advanceMode )
                                || !ObjectUtils.equal( servicePlaylist.id, currentPlaylist.id )
                                || !ObjectUtils.equal( servicePlaylist.ownerClassName, currentPlaylist.ownerClassName )
                                || !ObjectUtils.equal( servicePlaylist.folder, currentPlaylist.folder )
                                || !ObjectUtils.equal( servicePlaylist.shuffleMode, currentPlaylist.shuffleMode )
                                || !ObjectUtils.equal( servicePlaylist.source, currentPlaylist.source )
                                || !ObjectUtils.equal( servicePlaylist.repeatMode, currentPlaylist.repeatMode )
                                || !ObjectUtils.equal( servicePlaylist.title, currentPlaylist.title )
                                || !ObjectUtils.equal( servicePlaylist.items, currentPlaylist.items )
                                || !ObjectUtils.equal( servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder ) ) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }

                // When the lists differ and the new one is not the same list as the service's
                // according to isSameAs, the method returns early and the service keeps its own
                // playlist.
                if ( !samePlaylist ) {
                    if ( !servicePlaylist.isSameAs( newPlaylist ) ) {
                        return;
                    }

                    // The service's index is kept when its item is still the service's current
                    // item. Otherwise the current item is searched in the new list, first by
                    // equals and then by uri ignoring case, because it may have moved. Example:
                    // the playing track was at index 3 and sits at index 5 in the new list, so 5
                    // is selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.isSameItem( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
                        // Find current item among new items and use it (might be at a different position)
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if ( currentItem != null ) {
                            if ( newPlaylist.items != null ) {
                                for ( int i = 0, numberOfItems = newPlaylist.items.size(); i < numberOfItems; i++ ) {
                                    if ( currentItem.equals( newPlaylist.items.get( i ) ) ) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if ( index == -1 ) {
                                String currentTrackUrl = currentItem.uri;
                                if ( newPlaylist.items != null && currentTrackUrl != null ) {
                                    for ( int i = 0, numberOfItems = newPlaylist.items.size(); i < numberOfItems; i++ ) {
                                        if ( currentTrackUrl.equalsIgnoreCase( newPlaylist.items.get( i ).uri ) ) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1 or one beyond the new list leaves the new list's current
                    // index unchanged.
                    if ( newPlaylist.isValidIndex( index ) ) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }

                // The service's playback state is copied onto the new list so it matches what the
                // service is actually doing.
                newPlaylist.playerState = audioService.getState();
            }

            // startPosition is reset along with every playlist hand-over in this class.
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml.
     */
    private boolean isNewHtml( String uri ) {
        return uri != null && !uri.equals( lastBadHtml );
    }

    /**
     * Write-settings access is granted at runtime only from API 23 (M); earlier versions always
     * report true here.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite( this );
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only a reported phone type of
     * NONE counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or
     * outside-tap goes to the cancel listener instead.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel ) {
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancel )
                .create()
                .show();
    }

    /**
     * statusText is stored before the view lookup, so saved state and placeholder comparisons see
     * the text even when the layout lacks the view.
     */
    private void setTrackTitleText( String status ) {
        statusText = status;

        if ( trackTitleView == null ) {
            trackTitleView = ( TextView ) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( status );
        }
    }

    /**
     * The time views are looked up lazily, and a layout without them silently ignores the text.
     */
    private void setCurrentTimeText( String currentText ) {
        if ( timeCurrentView == null ) {
            timeCurrentView = ( TextView ) findViewById( R.id.time_current );
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText( currentText );
        }
    }

    private void setTotalTimeText( String totalText ) {
        if ( timeTotalView == null ) {
            timeTotalView = ( TextView ) findViewById( R.id.time_total );
        }
        if ( timeTotalView != null ) {
            timeTotalView.setText( totalText );
        }
    }

    /**
     * Brings every control in line with the service. The seek bar is always looked up afresh
     * because onStop clears it; a layout without one skips all other updates.
     */
    private void updateControls() {
        // Get references to the controls
        seekBar = ( SeekBar ) findViewById( R.id.seekbar );

        if ( seekBar == null ) {
            return;
        }

        // The service must be bound and on this screen's list; otherwise the else branch shows the
        // disabled, stopped layout.
        if ( audioService != null && isCurrentPlaylistPlaying() ) {
            seekBar.setEnabled( true );
            if ( audioService.hasMedia() ) {
                seekBar.setMax( audioService.getDuration() );

                // The title is only replaced when it has not been shown yet, is empty, or shows
                // the placeholder, so a message set by a broadcast survives a refresh.
                if ( trackTitleView == null || statusText == null || statusText.equals(  getString( R.string.no_track ) ) ) {
                    setTrackTitleText( audioService.getNowPlayingText() );
                }
                int currentPosition = audioService.getCurrentPosition();
                if ( currentPosition != -1 ) {
                    seekBar.setProgress( currentPosition );
                    setCurrentTimeText( TimeUtils.formatTime( currentPosition ) );
                } else {
                    seekBar.setProgress( 0 );
                    setCurrentTimeText("0:00");
                }

                int totalDuration = audioService.getDuration();
                if ( totalDuration != -1 ) {
                    setTotalTimeText( TimeUtils.formatTime( totalDuration ) );
                } else {
                    setTotalTimeText( "0:00" );
                }

                // Starts the one-second progress chain; progressUpdater then keeps rescheduling
                // itself while playback continues.
                if ( audioService.isPlaying() ) {
                    // Start the audio counter for this track, in case it hasn't started yet
                    seekBar.postDelayed( progressUpdater, 1000L );
                }
            } else {
                seekBar.setProgress( 0 );
            }

            // The listener is replaced on each call. A drag seeks the service only while it plays
            // this list, but the time label follows the thumb in every case.
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if ( fromUser && audioService != null ) {
                        if ( isCurrentPlaylistPlaying() ) {
                            audioService.seekTo( progress );
                        }

                        setCurrentTimeText( TimeUtils.formatTime( progress ) );
                    }
                }
            } );

            // Passing isPlaying means the pause button shows only while actually playing, and play
            // shows while paused or preparing in this path.
            updatePlayPauseButtons( audioService.isPlaying() );

        } else {
            // Resets everything to the no_track state, stops blinking and redraws the list so no
            // row keeps a playing indicator.
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );

            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitleText( getString( R.string.no_track ) );

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The running flag keeps a second call from scheduling a second blink chain.
     */
    private void startBlinking() {
        if ( blinkTimer != null ) {
            BlinkTimer timer = blinkTimer;
            if ( !timer.running ) {
                timer.handler.postDelayed( timer.runnable, timer.intervalMillis );
                timer.running = true;
            }
        }
    }

    /**
     * Has no effect until the time view has been looked up. It leaves the label visible, because a
     * stop during a hidden phase would otherwise keep it hidden.
     */
    private void stopBlinking() {
        if ( blinkTimer != null && timeCurrentView != null ) {
            blinkTimer.stop();
            timeCurrentView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Sequential mode shows the shuffle icon tinted with accentColor; shuffle mode keeps the
     * current icon and tints it with normalColor.
     */
    private void updateShuffleIndicator( final Playlist.ShuffleMode mode ) {
        ImageButton shuffleImageView = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( shuffleImageView != null ) {
            switch( mode ) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleImageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    shuffleImageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    shuffleImageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleImageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * One Toast instance is reused for the whole screen, so rapid toggles replace its text instead
     * of queuing several toasts; showToast sets the text.
     */
    private Toast createSingleToast( String message ) {
        if ( toast == null ) {
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
        }
        return toast;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast( String message) {
        if ( message != null && message.length() > 0 ) {
            Toast singleToast = createSingleToast( message );
            if ( singleToast != null ) {
                singleToast.setText( message );
                singleToast.show();
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list, the service's list, the indicator and the
     * stored preference, then optionally toasts.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String showToastText ) {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;

            // Switching to SHUFFLE generates a new order each time.
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }

        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;

            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                // The service reuses this list's order when its item count matches the order's
                // length or it has no items. Example: an order of 10 entries with 10 service items
                // is copied; with 12 service items the service shuffles on its own.
                boolean shufflesNeedMatch = playlist != null && playlist.shuffleOrder != null && ( servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size() );
                if ( shufflesNeedMatch ) {
                    // Share the same shuffles
                    servicePlaylist.shuffleOrder = new ArrayList<>( playlist.shuffleOrder );
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator( mode );

        // Save the new state
        SharedPreferences sp = getAudioPreferences();
        // The preference is what getShuffleMode reads first, so this write decides the mode used
        // after a restart.
        if ( sp != null ) {
            SharedPreferences.Editor editor = sp.edit();
            if ( editor != null ) {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( showToastText != null && showToastText.length() > 0 ) {
            showToast( showToastText );
        }
    }

    /**
     * Off shows the repeat icon in accentColor, one-track shows the repeat-one icon, and
     * all-tracks shows the repeat icon, both in normalColor.
     */
    private void updateRepeatIndicator( final Playlist.RepeatMode mode ) {
        ImageView repeatImageView = ( ImageView )findViewById( R.id.indicator_repeat);
        if ( repeatImageView != null ) {
            switch( mode ) {
                case OFF:
                    repeatImageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatImageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:
                    repeatImageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeatImageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    repeatImageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatImageView.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    repeatImageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    repeatImageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatImageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and this list, updates the indicator, persists REPEAT_MODE
     * and optionally toasts. The service is updated through its setter rather than through its
     * playlist.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String showToastText ) {
        if ( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator( repeatMode );

        // Save the new state
        SharedPreferences sp = getAudioPreferences();
        if ( sp != null ) {
            SharedPreferences.Editor editor = sp.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( showToastText != null && showToastText.length() > 0 ) {
            showToast( showToastText );
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Requires a read-write mount, stricter than CacheRefreshTask, which also accepts read-only
     * media.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * Returns "audio_event", the lower-cased type name with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName( int type ) {
        int name;
        switch( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return getString( name );
    }

    /**
     * True whenever the service holds this screen's list, whatever its playback state; paused and
     * stopped both count.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * The flag stays set when the menu item does not exist yet, so onCreateOptionsMenu can start
     * the spinner later.
     */
    private void startRefreshAnimation() {
        // Remember to animate once the menu item is available
        refreshAnimating = true;

        // A ProgressBar as action view replaces the refresh icon with a spinner.
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, new android.widget.ProgressBar( this ) );
            refreshAnimating = false;
        }
    }

    /**
     * Clearing the action view restores the icon; the flag is reset so a later menu rebuild does
     * not restart the spin.
     */
    private void stopRefreshAnimation() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, null );
        }

        refreshAnimating = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentNavigator with the given style argument.
        return activityHelper.canReachParent( this, "material" );
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityClassIndex.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * Sets the content view with this Activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        // A bar color of -1 leaves the controls' background unchanged. The text color still goes to
        // applyThemeColors.
        if (barColor != -1) {
            // The bar color is kept in toolbarColor and applied to the music controls background.
            toolbarColor = barColor;

            View musicControls = findViewById( R.id.music_controls );
            if ( musicControls != null ) {
                musicControls.setBackgroundColor( toolbarColor );
            }
        }
        applyThemeColors( textColor );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio31329_activity_title);
    }

    /**
     * Derives the foreground and accent tints and applies them to the controls. Transport buttons
     * and time texts get normalColor; shuffle and repeat indicators get accentColor until their
     * update methods retint them by mode.
     */
    private void applyThemeColors( int textColor )
    {
        // -1 means no explicit color; the foreground of the toolbar theme is used when that theme
        // attribute resolves, else normalColor keeps its previous value.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme));
                normalColor = textColor;
            }
        } else {
            normalColor = textColor;
        }

        // Without a toolbar theme the accent simply equals the foreground color.
        accentColor = normalColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme), normalColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor( normalColor );
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor( normalColor );
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor( normalColor );
        }
    }

    /**
     * Sets up the controls and list, restores saved state, and decides how the playlist is
     * obtained before any service is bound; binding happens later in onStart.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio31329_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID as inflated id the
        // inflated root keeps the id from its own layout.
        ViewStub stub = ( ViewStub )findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            View view = stub.inflate();
            if ( view == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        // Setup button listeners

        if ( playButton == null ) {
            // Play, pause, previous, next, shuffle and repeat all route to onClick, which tells
            // them apart by view id.
            playButton = ( ImageButton ) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton imageButton = ( ImageButton ) findViewById( R.id.prev );
        if ( imageButton != null ) {
            imageButton.setOnClickListener( this );
        }

        imageButton = ( ImageButton ) findViewById( R.id.next );
        if ( imageButton != null ) {
            imageButton.setOnClickListener( this );
        }

        imageButton = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( imageButton != null ) {
            imageButton.setOnClickListener( this );
        }

        imageButton = ( ImageButton ) findViewById( R.id.indicator_repeat );
        if ( imageButton != null ) {
            imageButton.setOnClickListener( this );
        }

        // The recycler must exist in audio_main; later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize( true );

        // use a linear layout manager
        layoutManager = new LinearLayoutManager( this );
        // A vertical LinearLayoutManager; restoreListPosition and saveListPosition depend on this
        // manager's positions.
        recyclerView.setLayoutManager( layoutManager );


        // The full class name is matched against the package name, a dot, and each entry. Example:
        // the entry Audio31329 matches com.obmerel.ranatbasem.Audio31329.
        if ( activityClassIndex == -1 ) {
            // Searched only once per instance; with no matching entry the index stays -1.
            final String[] activityClassesArray = getResources().getStringArray( R.array.activity_000_classes );
            final String activityName = getClass().getName();
            final String activityNamePrefix = getPackageName() + ".";
            int index = -1;
            for ( int i = 0, length = activityClassesArray.length; i < length; i++ ) {
                String className = activityClassesArray[i];
                if ( activityName.equals( activityNamePrefix + className ) ) {
                    index = i;
                    break;
                }
            }
            activityClassIndex = index;
        }

        boolean trackInfoPending;
        // Restores the track info dialog fields, status text and refresh flags written by
        // onSaveInstanceState under the same keys.
        if ( savedInstanceState != null ) {

            trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoPending;
            // A saved parcelable track means a metadata lookup was in progress, which counts as
            // pending info just like a visible dialog.
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrack = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingTrack != null ) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                setTrackTitleText( statusText );
            }

            // These restored flags drive the refresh spinner and whether the refresh item is shown
            // in onCreateOptionsMenu.
            refreshAnimating = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if ( intent != null ) {
            // -1 when the launching intent did not request a track.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        // playOnLoad starts false on every creation, so only an explicit auto-play track starts
        // playback.
        playOnLoad = false;

        // When the manager is idle and a saved playlist file exists, it is loaded asynchronously
        // and the refresh action is offered. Without a file the list is built synchronously from
        // the resource arrays.
        if ( !Audio31329_PlaylistManager.isLoading( this ) ) {
            playlistExpandable = Playlist.hasPlaylistFile(this);
            if ( playlistExpandable ) {
                needRefresh = true;
                // Reload right away while track info is being shown, otherwise use the time limit
                schedulePlaylistLoad( !showingTrackInfo && !trackInfoPending ? PLAYLIST_REFRESH_TIME_LIMIT_MILLISECS : 0L );
            } else {
                // The four resource arrays are parallel: the entry at the same index in each
                // describes one track.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );

                // The same id that loadPlaylistFromResources gives its expanded list.
                playlistExpander.id = "Audio31329/playlist_0";
                playlistExpander.source = Playlist.PlaylistExpander.Source.RESOURCES;

                Resources resources = getResources();

                String[] fileNames = resources.getStringArray(R.array.Audio31329_track_files);
                String[] titles = resources.getStringArray(R.array.Audio31329_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio31329_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio31329_track_types);
                playlistExpander.setTracks( fileNames, titles, descriptions, trackTypes );

                playlistExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                // The modes come from the stored preferences so a fresh build keeps the user's
                // shuffle and repeat choices.
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                // Show the views immediately
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, only a fresh start derives the flags from the file's
            // presence; a recreated screen keeps the restored values.
            if ( savedInstanceState == null ) {
                needRefresh = playlistExpandable = Playlist.hasPlaylistFile( this );
            }

            // An expansion already running keeps the spinner going; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING reply will stop it.
            if ( Audio31329_PlaylistManager.isExpanding( this ) ) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdHelper.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        // The current display rotation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }

        // Derives colors from the toolbar theme; onToolbarSwatchReady may apply a different color
        // later.
        applyThemeColors( -1 );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Repeats the content ad request made in onCreate for the same container.
        AdHelper.loadContentAd( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so a recreated screen can scroll back to the same row.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType( this );

        // Bind to LocalService and restore the system state
        if ( !serviceBound && !bindingInProgress ) {
            // Bound without starting the service; playback only starts through the intents sent by
            // playTrack and onClick.
            bindingInProgress = true;
            Intent serviceIntent = new Intent( "com.obmerel.ranatbasem.audio.action.START", null, this, AudioService.class );
            serviceIntent.putExtra( "com.obmerel.ranatbasem.extra.PLAYER_TYPE", 0 );
            bindService( serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // The download cache is bound while the screen is started.
        if ( !cacheBound ) {
            // The cache service is bound again on every start and unbound in onStop.
            bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is registered only when none exists, and onStop unregisters and nulls it,
        // so a receiver is never registered twice.
        if ( audioServiceReceiver == null ) {
            String actionFilter = "com.obmerel.ranatbasem.broadcast.STATE_CHANGED";
            String[] actions = new String[] { actionFilter,
                    "com.obmerel.ranatbasem.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "com.obmerel.ranatbasem.broadcast.POSITION_CHANGED",
                    "com.obmerel.ranatbasem.broadcast.TRACK_CHANGED",
                    "com.obmerel.ranatbasem.broadcast.ERROR" };
            IntentFilter intentFilter = new IntentFilter( actionFilter );
            // The loop starts at 1 because the first action was already given to the IntentFilter
            // constructor.
            for ( int i = 1, length = actions.length; i < length; i++ ) {
                intentFilter.addAction( actions[i] );
            }
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new Audio31329.AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
            }
        }

        if ( setRingtoneReceiver == null ) {
            String actionFilter = "com.obmerel.ranatbasem.SetRingtoneService.RINGTONE_SET";
            String[] actions = new String[] { actionFilter, "com.obmerel.ranatbasem.SetRingtoneService.ERROR" };
            IntentFilter intentFilter = new IntentFilter( actionFilter );
            for ( int i = 1, length = actions.length; i < length; i++ ) {
                intentFilter.addAction( actions[i] );
            }
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                broadcastManager.registerReceiver( setRingtoneReceiver, intentFilter );
            }
        }

        if ( playlistManagerReceiver == null ) {
            String actionFilter = "com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.PLAYLIST_LOADED";
            String[] actions = new String[] { actionFilter,
                    "com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.ERROR" };
            IntentFilter intentFilter = new IntentFilter( actionFilter );
            for ( int i = 1, length = actions.length; i < length; i++ ) {
                intentFilter.addAction( actions[i] );
            }
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
            }
        }

        // Before the service connects audioService is usually null, which shows the stopped layout
        // until the connection callback refreshes the controls again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only screens backed by a saved playlist file react. An EXPANDED status re-expands from
        // resources, and a SAVED status reloads the file if older than the refresh limit.
        if ( playlistExpandable ) {
            AdHelper.refresh();
            PlaylistStatus status = Audio31329_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                loadPlaylistFromResources();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                schedulePlaylistLoad( PLAYLIST_REFRESH_TIME_LIMIT_MILLISECS );
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause resets this flag to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        if ( pendingTrack != null ) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view; when the dialog is not showing,
        // the earlier trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Keys here must match the ones onCreate reads back.
        outState.putBoolean( "StartProgressWhenActionReady", refreshAnimating );
        outState.putBoolean( "NeedRefreshAction", needRefresh );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean isHandled = false;

        int menuItemId = item.getItemId();
        switch ( menuItemId ) {
            // The list position is saved before re-expanding so the view can return to the same
            // row afterwards.
            case R.id.refresh:
                // Save list position
                saveListPosition();

                // Expand the playlist again
                loadPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();

                isHandled = true;
                break;

            // The shuffle entries leave isHandled false, so the superclass also receives them
            // after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.repeat_mode_off:
                // Repeat changes are only applied when a playlist exists; otherwise the item falls
                // through to the superclass.
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    isHandled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                isHandled = true;
                break;

            // The stop action goes through startService, and the connection's broadcasts then
            // update the controls.
            case R.id.stop:
                if ( audioService != null ) {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
                isHandled = true;
                break;

            case R.id.share:
                // Builds the share text from the best available source, falling back to the screen
                // title.
                String listeningToText = "";
                // Without media in the service, the playlist's current item is described.
                // Otherwise the service's now-playing text is used, skipping the placeholder, and
                // a web link's uri is appended.
                if ( audioService == null || !audioService.hasMedia() ) {
                    if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        listeningToText = describeTrack( currentItem );
                    }

                } else {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ( nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals( getString( R.string.no_track ) ) ) {
                        listeningToText = getString( R.string.listening_to, nowPlayingText );
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ( currentTrack != null && currentTrack.isWebLink() ) {
                        if ( listeningToText.length() > 0 ) {
                            listeningToText += " ";
                        }
                        listeningToText += currentTrack.uri;
                    }
                }

                // An empty text here means no track could be described; the screen title stands
                // in.
                if ( listeningToText.length() == 0 ) {
                    listeningToText = getString( R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex) );
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra( Intent.EXTRA_TEXT, listeningToText );
                startActivity( shareIntent );
                isHandled = true;
                break;

            default:
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share item is shown as an action when enabled and removed from the menu otherwise.
        if ( shareMenuVisible ) {
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if ( shareMenuItem != null ) {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( shareMenuItem != null ) {
                    shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // The refresh item exists only for playlists backed by a saved file. A spin requested
        // earlier is started now that the item exists.
        if ( needRefresh ) {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if ( refreshAnimating ) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        // The item id carries the list position, set by onCreateTrackContextMenu, and the group id
        // selects the action.
        int itemId = item.getItemId();
        if ( itemId != -1 ) {

            final int listPosition = itemId;

            boolean handled = true;

            switch ( item.getGroupId() ) {

                // Groups 1 to 3 first need write-settings access; if it is missing the settings
                // screen is opened, and onActivityResult continues with the stored type and
                // position.
                case 1:
                    if ( ringtoneEnabled ) {
                        if ( canWriteSettings() ) {
                            startSetAudioWithPermission( 1, listPosition );
                        } else {
                            requestWriteSettingsPermission( 1, listPosition );
                        }
                    }
                    break;

                case 2:
                    if ( notificationEnabled ) {
                        if ( canWriteSettings() ) {
                            startSetAudioWithPermission( 2, listPosition );
                        } else {
                            requestWriteSettingsPermission( 2, listPosition );
                        }
                    }
                    break;

                case 3:
                    if ( alarmEnabled ) {
                        if ( canWriteSettings() ) {
                            startSetAudioWithPermission( 3, listPosition );
                        } else {
                            requestWriteSettingsPermission( 3, listPosition );
                        }
                    }
                    break;

                // Group 4 shares the description of the long-pressed track, not of the playing
                // one.
                case 4:
                    Intent shareIntent = null;
                    if ( shareEnabled ) {
                        if ( playlist != null ) {
                            AudioItem selectedItem = playlist.getItem( listPosition );
                            if ( selectedItem != null ) {
                                String listeningToText = describeTrack( selectedItem );

                                if ( listeningToText.length() == 0 ) {
                                    listeningToText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            } else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        } else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if ( shareIntent != null ) {
                            startActivity( shareIntent );
                        }
                    }
                    break;

                // Group 6 only records the track and shows the progress dialog; onPrepareDialog
                // starts the actual lookup.
                case 6:
                    // Track info
                    if ( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem( listPosition );
                        if ( selectedItem != null ) {
                            pendingTrack = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 16:
                    // Pause is only sent when the pressed row is the service's current track on
                    // this list.
                    if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( listPosition ) ) {
                        // Pause the currently playing track
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled( false );
                        Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( pauseIntent );
                    }
                    break;

                // Groups 14 and 15 are the play and stream entries; both start playback the same
                // way.
                case 14:
                case 15:
                    playTrack(listPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 17:
                    if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( listPosition ) ) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled( false );
                        Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( stopIntent );
                    }
                    break;

                // Group 18 seeks the current track back to zero. For any track with a bound cache
                // service, the cached size is reset to 0, and the list is redrawn after either
                // change.
                case 18:
                    if ( audioService != null && playlist != null ) {
                        boolean notifyChanged = false;
                        if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( listPosition ) ) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled( false );
                            audioService.seekTo( 0 );
                            if ( audioCacheService != null ) {
                                audioCacheService.setItemSize( playlist.getItemUri( listPosition ), 0 );
                            }
                            notifyChanged = true;
                        } else if ( audioCacheService != null ) {
                            audioCacheService.setItemSize( playlist.getItemUri( listPosition ), 0 );
                            notifyChanged = true;
                        }

                        if ( notifyChanged ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 19 deletes the cached file directly through the bound service or, when
                // unbound, by a DELETE intent carrying the track's uri.
                case 19:
                    // Delete
                    if ( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem( listPosition );
                        if ( selectedItem != null ) {

                            if ( audioCacheService != null ) {
                                audioCacheService.deleteItem( selectedItem.uri );
                            } else {
                                Intent cacheServiceIntent = new Intent( "com.obmerel.ranatbasem.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class );
                                cacheServiceIntent.putExtra( "com.obmerel.ranatbasem.extra.FROM_URI", selectedItem.uri);
                                startService( cacheServiceIntent );
                            }
                        }
                    }

                    break;

                // Group 12 downloads without playing. Live streams and non-downloadable items are
                // ignored here too, matching the menu conditions.
                case 12:
                    // Download Audio
                    if ( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem( listPosition );
                        if ( selectedItem != null ) {
                            if ( selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream() ) {
                                if ( audioCacheService != null ) {
                                    audioCacheService.downloadAudio( selectedItem.uri );
                                } else {
                                    Intent cacheServiceIntent = new Intent( "com.obmerel.ranatbasem.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class );
                                    cacheServiceIntent.putExtra( "com.obmerel.ranatbasem.extra.FROM_URI", selectedItem.uri);
                                    cacheServiceIntent.putExtra( "com.obmerel.ranatbasem.extra.AUTOPLAY", false );
                                    startService( cacheServiceIntent );
                                }
                            }
                        }
                    }
                    break;

                // Group 13 sends a cancel to FileDownloader only while the entry is queued or
                // downloading, passing the uri, a timestamp and the active cache file.
                case 13:
                    // Cancel Download
                    if ( playlist != null && audioCacheService != null ) {
                        AudioItem selectedItem = playlist.getItem( listPosition );
                        if ( selectedItem != null ) {
                            String uri = selectedItem.uri;
                            if ( audioCacheService.cacheMap != null && uri != null && uri.length() > 0 ) {
                                CacheItem.CacheState state = audioCacheService.cacheMap.getState( uri );
                                if ( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING ) {
                                    Intent cancelIntent = new Intent( "com.obmerel.ranatbasem.FileDownloader.action.CANCEL", null,
                                            audioCacheService.getApplicationContext(), FileDownloader.class );
                                    cancelIntent.putExtra( "com.obmerel.ranatbasem.extra.FROM_URI", uri );
                                    cancelIntent.putExtra( "com.obmerel.ranatbasem.extra.TIMESTAMP", System.currentTimeMillis() );
                                    cancelIntent.putExtra( "com.obmerel.ranatbasem.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile );
                                    audioCacheService.startService( cancelIntent );
                                }
                            }
                        }
                    }
                    break;

                // Group 11 downloads and then plays. The play request is wrapped in a
                // PendingIntent so the cache service can fire it once the file is ready.
                case 11:
                    // Download/Play
                    if ( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem( listPosition );
                        if ( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream() ) {
                            // Distinct request codes from RequestCodes.next keep the two
                            // PendingIntents from being matched to each other or to earlier ones.
                            int requestCode = RequestCodes.next();
                            String title = selectedItem.title;
                            Intent playIntent = new Intent( "com.obmerel.ranatbasem.audio.action.PLAY", null, this, AudioService.class );
                            playIntent.putExtra( "com.obmerel.ranatbasem.extra.TRACK_INDEX", listPosition );
                            playIntent.putExtra( "com.obmerel.ranatbasem.extra.PLAYER_TYPE", 0 );
                            if ( playlist != null ) {
                                playIntent.putExtra( "com.obmerel.ranatbasem.extra.PLAYLIST_ID", playlist.id );
                            }
                            playIntent.putExtra( "com.obmerel.ranatbasem.extra.PLAYLIST_MANAGER_PREFIX", Audio31329_PlaylistManager.getPrefix() );
                            if ( title != null && !title.isEmpty() ) {
                                playIntent.putExtra( "com.obmerel.ranatbasem.extra.TITLE", title );
                            }
                            // A second PendingIntent lets the service reload this playlist file by
                            // itself when it needs the list.
                            Intent loadIntent = Audio31329_PlaylistManager.createLoadIntent( this, AUDIO_PLAYLIST_FILENAME );
                            playIntent.putExtra( "com.obmerel.ranatbasem.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
                            PendingIntent audioServiceIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );

                            if ( audioServiceIntent != null ) {
                                // The bound service downloads directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same PendingIntent.
                                if ( audioCacheService != null ) {
                                    audioCacheService.download( selectedItem.uri, false, true, audioServiceIntent );
                                } else {
                                    Intent cacheServiceIntent = new Intent( "com.obmerel.ranatbasem.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class );
                                    cacheServiceIntent.putExtra( "com.obmerel.ranatbasem.extra.FROM_URI", selectedItem.uri );
                                    cacheServiceIntent.putExtra( "com.obmerel.ranatbasem.extra.AUTOPLAY", true );
                                    cacheServiceIntent.putExtra( "com.obmerel.ranatbasem.extra.AUTOPLAY_INTENT", audioServiceIntent );
                                    startService( cacheServiceIntent );
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }

            if ( handled ) {
                return true;
            }
        }

        return super.onContextItemSelected( item );
    }

    @Override
    public void onClick(View view) {
        // A null view gives id -1 and falls through every branch.
        int id = view != null ? view.getId() : -1;
        if ( view != null ) {
            if (id == R.id.play) {
                // Play hands this screen's whole list to the service and starts at its current
                // index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.obmerel.ranatbasem.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.obmerel.ranatbasem.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( pauseIntent );
                }
            } else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
            } else if ( id == R.id.prev ) {
                // While the service plays this list, previous and next are passed to it; otherwise
                // only the local selection moves and the list is redrawn.
                if ( isCurrentPlaylistPlaying() ) {
                    Intent prevIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( prevIntent );
                } else {
                    if ( playlist != null ) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            } else if ( id == R.id.next ) {
                if ( isCurrentPlaylistPlaying() ) {
                    // Pass this on to the Service, as it can answer whether or not the audio is playing
                    Intent nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( nextIntent );
                } else {
                    if ( playlist != null ) {
                        playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            } else if ( id == R.id.indicator_shuffle ) {
                // The shuffle button toggles between the two modes and confirms the result with a
                // toast.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                } else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            } else if ( id == R.id.indicator_repeat ) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();

                switch ( mode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the two managed dialogs; their content is filled each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Pass null as the parent view because its going in the dialog layout
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                // trackInfoView is replaced on each creation, so onPrepareDialog always fills the
                // dialog that is actually shown.
                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setTitle( R.string.track_info_dialog_title );
                return builder
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener( new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate because the metadata lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        // Cancelling only stops a running task; with no task the dialog is
                        // dismissed by the cancel but not removed.
                        if ( pendingTask != null ) {
                            // Allow the user to cancel fetching the track info
                            pendingTask.cancel( true );
                            pendingTask = null;
                            pendingTrack = null;

                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                } );
                return progressDialog;
            }
        }

        // Any other id is left to the superclass.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each showing: fills the info dialog from the stored fields or starts the
        // lookup for the progress dialog.
        switch ( id ) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the info is no longer meant to be shown or the view does
                // not exist.
                if ( !showingTrackInfo || trackInfoView == null ) {
                    break;
                }

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream metadata, description) shows its
                // heading, divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeadingView != null ) {
                        artistHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( artistLineView != null ) {
                        artistLineView.setVisibility( View.VISIBLE );
                    }
                    if ( artistTextView != null ) {
                        artistTextView.setText( trackInfoArtist );
                        artistTextView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( artistHeadingView != null ) {
                        artistHeadingView.setVisibility( View.GONE );
                    }
                    if ( artistLineView != null ) {
                        artistLineView.setVisibility( View.GONE );
                    }
                    if ( artistTextView != null ) {
                        artistTextView.setVisibility( View.GONE );
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( albumHeadingView != null ) {
                        albumHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( albumLineView != null ) {
                        albumLineView.setVisibility( View.VISIBLE );
                    }
                    if ( albumTextView != null ) {
                        albumTextView.setText( trackInfoAlbum );
                        albumTextView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( albumHeadingView != null ) {
                        albumHeadingView.setVisibility( View.GONE );
                    }
                    if ( albumLineView != null ) {
                        albumLineView.setVisibility( View.GONE );
                    }
                    if ( albumTextView != null ) {
                        albumTextView.setVisibility( View.GONE );
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( yearHeadingView != null ) {
                        yearHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( yearLineView != null ) {
                        yearLineView.setVisibility( View.VISIBLE );
                    }
                    if ( yearTextView != null ) {
                        yearTextView.setText( trackInfoYear );
                        yearTextView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( yearHeadingView != null ) {
                        yearHeadingView.setVisibility( View.GONE );
                    }
                    if ( yearLineView != null ) {
                        yearLineView.setVisibility( View.GONE );
                    }
                    if ( yearTextView != null ) {
                        yearTextView.setVisibility( View.GONE );
                    }
                }


                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility( View.VISIBLE );
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility( View.VISIBLE );
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility( View.GONE );
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility( View.GONE );
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility( View.GONE );
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( descriptionHeadingView != null ) {
                        descriptionHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionLineView != null ) {
                        descriptionLineView.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionTextView != null ) {
                        descriptionTextView.setText( trackInfoDescription );
                        descriptionTextView.setVisibility( View.VISIBLE );

                        // The scroll is posted so it runs after layout, when the saved offset can
                        // actually be reached.
                        final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            scrollView.post( new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                } else {
                    if ( descriptionHeadingView != null ) {
                        descriptionHeadingView.setVisibility( View.GONE );
                    }
                    if ( descriptionLineView != null ) {
                        descriptionLineView.setVisibility( View.GONE );
                    }
                    if ( descriptionTextView != null ) {
                        descriptionTextView.setVisibility( View.GONE );
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                // With no pending track there is nothing to fetch. Removal is posted because a
                // dialog cannot be removed while it is being prepared.
                final AudioItem item = pendingTrack;
                if ( item == null ) {
                    if ( handler != null ) {
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                removeDialog( DIALOG_GETTING_TRACK_INFO );
                            }
                        } );
                    }
                    return;
                }

                // Live streams fetch server metadata instead of file tags.
                if ( item.trackType.isLiveStream() ) {
                    // A stream whose uri equals lastBadHtml skips the network and shows the dialog
                    // with empty metadata.
                    if ( isNewHtml(item.uri) ) {
                        pendingTrack = item;
                        ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {

                            @Override
                            public void onShoutcastInfo( ShoutcastInfo info ) {
                                onTrackInfoFetched( item, info );
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask( listener );
                        pendingTask = task;
                        task.execute( item.uri );
                        return;
                    }

                    onTrackInfoFetched(item, ShoutcastInfo.empty());
                    return;
                }

                // Local file or URL
                pendingTrack = item;
                // Shared by the asset and URL lookups. Blank tag titles fall back to the playlist
                // title, and the stream metadata section is cleared.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo( final String title, final String album, final String artist, final String year ) {
                        pendingTask = null;
                        pendingTrack = null;

                        // The listener may be called off the UI thread, so the dialog update is
                        // posted to the handler.
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                removeDialog( DIALOG_GETTING_TRACK_INFO );

                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                showDialog( DIALOG_TRACK_INFO );
                            }
                        } );
                    }
                };
                // Asset tracks are read from the APK through a file descriptor rather than by uri.
                if ( item.isAsset() ) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask( listener );
                    pendingTask = task;
                    try {
                        // Account for the files in a subfolder of assets
                        String filename = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String fileUri = folder != null && !"".equals( folder ) ? folder + "/" + filename : filename;
                        task.execute( getAssets().openFd( fileUri ) );
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the dialog still opens with the
                        // playlist's own title and description.
                        pendingTask = null;
                        pendingTrack = null;
                        if ( handler != null ) {
                            handler.post( new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog( DIALOG_GETTING_TRACK_INFO );

                                    setTrackInfo( item, null );
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog( DIALOG_TRACK_INFO );
                                }
                            } );
                        }
                        return;
                    }
                }

                // Remaining tracks are looked up by their uri.
                UrlTrackInfoTask task = new UrlTrackInfoTask( listener );
                pendingTask = task;
                task.execute( item.uri );
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null ) {
            SubMenu submenu = item.getSubMenu();
            if ( submenu != null ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This checks the submenu entry for the effective mode.
                int checkedItemId = R.id.shuffle_mode_on;
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    checkedItemId = R.id.shuffle_mode_off;
                }
                MenuItem modeItem = submenu.findItem( checkedItemId );
                if ( modeItem != null ) {
                    modeItem.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null ) {
            SubMenu submenu = item.getSubMenu();
            if ( submenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int checkedItemId = R.id.repeat_mode_off;
                switch ( repeatMode ) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = submenu.findItem( checkedItemId );
                if ( modeItem != null ) {
                    modeItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // 50 is the request code used by requestWriteSettingsPermission. Access granted resumes
        // the stored request, while a refusal clears it.
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                // Both values are checked because a cancelled dialog may already have cleared
                // them.
                if ( pendingRequestCode != -1 && pendingRequestValue != -1 ) {
                    startSetAudioWithPermission( pendingRequestCode, pendingRequestValue );
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Request codes 1 to 3 are the types passed as codes by startSetAudioWithPermission. A
        // denial does nothing, but the pending values are cleared for every code, foreign ones
        // included.
        switch ( requestCode ) {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAudioAsType( pendingRequestValue, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAudioAsType( pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAudioAsType( pendingRequestValue, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a missing adapter position, are ignored.
        if ( position < 0 ) {
            return;
        }

        playTrack( position );

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // No menu is built for positions outside the playlist.
        if ( playlist == null || !playlist.isValidIndex( position ) ) {
            return;
        }

        AudioItem audioItem = playlist.getItem( position );
        if ( audioItem != null ) {
            menu.setHeaderTitle( audioItem.title );

            // The position is stored as the item id of every entry, which is how
            // onContextItemSelected knows the track.
            menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
        } else {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // The ringtone entry also requires telephony, matching the check in setAudioAsType.
        if ( ringtoneEnabled && hasTelephony() ) {
            menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
        }

        if ( notificationEnabled ) {
            menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
        }

        if ( alarmEnabled ) {
            menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
        }

        if ( shareEnabled ) {
            menu.add( 4, position, 0, R.string.audio_context_menu_share );
        }

        // Playback and download entries, each under the condition its case in
        // onContextItemSelected checks.
        boolean isCurrentTrack = audioService != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
        // Pause is offered only for the playing current track; otherwise play, or stream for web
        // links, is offered.
        if ( isCurrentTrack && audioService.isPlaying() ) {
            menu.add( 16, position, 0, R.string.audio_context_menu_pause );
        } else if ( audioItem != null ) {
            menu.add( audioItem.isWebLink() ? 15 : 14, position, 0, audioItem.isWebLink() ? R.string.audio_context_menu_stream : R.string.audio_context_menu_play );
        }
        // Stop and restart apply only to the service's current track on this list.
        if ( isCurrentTrack ) {
            menu.add( 17, position, 0, R.string.audio_context_menu_stop );
            menu.add( 18, position, 0, R.string.audio_context_menu_restart );
        }

        // A track whose file is in the cache plays from it and offers its deletion instead.
        boolean hasDownload = audioItem != null && audioCacheService != null && audioCacheService.hasFile( audioItem.uri );
        // Download entries are offered for downloadable, non-live tracks that have no cached file
        // yet.
        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() && !hasDownload ) {
            menu.add( 11, position, 0, R.string.audio_context_menu_download_and_play );
            menu.add( 12, position, 0, R.string.audio_context_menu_download );
        }
        // Cancel and delete depend on the cache map; without a bound cache service neither is
        // offered.
        if ( audioItem != null && audioCacheService != null && audioCacheService.cacheMap != null ) {
            CacheItem.CacheState state = audioCacheService.cacheMap.getState( audioItem.uri );
            if ( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING ) {
                menu.add( 13, position, 0, R.string.audio_context_menu_cancel_download );
            }
            if ( hasDownload ) {
                menu.add( 19, position, 0, R.string.audio_context_menu_delete_download );
            }
        }

    }

    void loadPlaylistFromResources()
    {
        // Rebuilds the playlist from the resource arrays through the manager. The result arrives
        // as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
        final Intent intent = new Intent( "com.obmerel.ranatbasem.Audio31329.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio31329_PlaylistManager.class );

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
        playlistExpander.id = "Audio31329/playlist_0";
        playlistExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        // The manager receives a list carrying the id, modes and owner but no tracks; the resource
        // array ids sent with the intent supply the tracks.
        Audio31329_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra( "com.obmerel.ranatbasem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio31329_track_files );
        intent.putExtra( "com.obmerel.ranatbasem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio31329_track_titles );
        intent.putExtra( "com.obmerel.ranatbasem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio31329_track_descriptions );
        intent.putExtra( "com.obmerel.ranatbasem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio31329_track_types );

        // With SAVE_AFTER_EXPANDING the expanded list is written to the same file that
        // schedulePlaylistLoad later reads.
        intent.putExtra( "com.obmerel.ranatbasem.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME );

        // Save the playlist after expanding
        intent.putExtra( "com.obmerel.ranatbasem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        // The spinner runs until the manager replies.
        startRefreshAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only file-backed playlists are saved, and not while the manager is already saving.
        if ( playlistExpandable && !Audio31329_PlaylistManager.isSaving( this ) ) {
            savePlaylist();
        }

        // The running cache task is cancelled before the cache service is unbound, so it stops
        // using the service.
        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // After unbinding, the service keeps running only if it was started through startService.
        if ( serviceBound ) {
            unbindService( audioServiceConnection );
            serviceBound = false;
            bindingInProgress = false;
        }

        if ( cacheBound ) {
            unbindService( cacheServiceConnection );
            cacheBound = false;
        }

        // After unregistering, no broadcast can reach the views while the screen is stopped.
        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Disable UI access
        trackTitleView = null;
        // Cleared so the next access looks the views up again; progressUpdater stops its chain
        // when it finds no seek bar.
        seekBar = null;

        // Also clears refreshAnimating, so a restart does not show a stale spinner.
        stopRefreshAnimation();
    }

    private void savePlaylist() {
        // The manager reads the list from its static current playlist, so setCurrentPlaylist must
        // happen before startService.
        final Intent intent = new Intent( "com.obmerel.ranatbasem.Audio31329.PlaylistManager.action.SAVE", null, this, Audio31329_PlaylistManager.class );
        intent.putExtra( "com.obmerel.ranatbasem.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME );

        Audio31329_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its listener does not post dialog updates to a
        // destroyed screen.
        if ( pendingTask != null ) {
            pendingTask.cancel( true );
            pendingTask = null;
        }
        pendingTrack = null;

        // The service reference is dropped here rather than in onStop, so a restarted screen can
        // still use it until the next connection.
        audioService = null;

        super.onDestroy();
    }

}
