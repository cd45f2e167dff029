package com.obmerel.ranatbasem;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the track's title and description. The current
 * track's row has its title in bold and, while the playlist plays or is paused, shows which. A tap
 * on a row is handed to the OnClickListener, and a long press opens the row's context menu, whose
 * items the OnContextMenuListener adds; the chosen item reaches the activity's
 * onContextItemSelected.
 */
public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.ViewHolder> {

    /**
     * Receives taps on the rows.
     */
    public interface OnClickListener {
        void onTrackClick( int position );
    }

    /**
     * Adds the items of a row's context menu.
     */
    public interface OnContextMenuListener {
        void onCreateTrackContextMenu( ContextMenu menu, int position );
    }

    /**
     * The views of one row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        ViewHolder( View itemView ) {
            super( itemView );
            titleView = (TextView) itemView.findViewById( R.id.item_title );
            descriptionView = (TextView) itemView.findViewById( R.id.item_description );
            stateView = (ImageView) itemView.findViewById( R.id.item_state );
        }
    }

    private final Context context;
    private final OnClickListener onClickListener;
    private final OnContextMenuListener onContextMenuListener;
    private Playlist playlist;

    public MusicAdapter( Context context, OnClickListener onClickListener,
                         OnContextMenuListener onContextMenuListener, Playlist playlist ) {
        this.context = context;
        this.onClickListener = onClickListener;
        this.onContextMenuListener = onContextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist (or the same one, changed) in the rows.
     */
    public void setPlaylist( Playlist playlist ) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null when there is none.
     */
    public Object getItem( int position ) {
        return playlist != null ? playlist.getItem( position ) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        View itemView = LayoutInflater.from( context ).inflate( R.layout.audio_list_item, parent, false );
        final ViewHolder holder = new ViewHolder( itemView );

        // The position is read when the row is used, since the holder moves between positions.
        itemView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                if ( onClickListener != null ) {
                    onClickListener.onTrackClick( holder.getAdapterPosition() );
                }
            }
        } );

        // The menu belongs to the activity's window, so its items go to onContextItemSelected.
        itemView.setOnCreateContextMenuListener( new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo ) {
                if ( onContextMenuListener != null ) {
                    onContextMenuListener.onCreateTrackContextMenu( menu, holder.getAdapterPosition() );
                }
            }
        } );

        return holder;
    }

    @Override
    public void onBindViewHolder( ViewHolder holder, int position ) {
        AudioItem item = playlist != null ? playlist.getItem( position ) : null;
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;

        holder.titleView.setText( title );
        holder.descriptionView.setText( description );
        holder.descriptionView.setVisibility( description != null && description.length() > 0 ? View.VISIBLE : View.GONE );

        boolean current = playlist != null && playlist.isCurrentIndex( position );
        holder.titleView.setTypeface( null, current ? Typeface.BOLD : Typeface.NORMAL );

        // Preparing counts as playing: the track has been asked to play.
        AudioService.State state = current ? playlist.playerState : AudioService.State.Stopped;
        if ( state == AudioService.State.Playing || state == AudioService.State.Preparing ) {
            holder.stateView.setImageResource( R.drawable.ic_play_arrow_black_24dp );
            holder.stateView.setContentDescription( context.getString( R.string.audio_list_item_playing ) );
            holder.stateView.setVisibility( View.VISIBLE );
        } else if ( state == AudioService.State.Paused ) {
            holder.stateView.setImageResource( R.drawable.ic_pause_black_24dp );
            holder.stateView.setContentDescription( context.getString( R.string.audio_list_item_paused ) );
            holder.stateView.setVisibility( View.VISIBLE );
        } else {
            holder.stateView.setContentDescription( null );
            holder.stateView.setVisibility( View.INVISIBLE );
        }
    }
}
