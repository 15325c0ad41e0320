/*
 * Turns a Playlist into RecyclerView rows. The count and the items come straight from the
 * playlist, and its current index and playbackState pick the highlighted row and its icon;
 * AudioService keeps that state up to date on the same object. Each holder gets its tap and
 * context-menu listeners once, when it is created. They read the holder's position field at event
 * time, and onBindViewHolder rewrites that field on every rebind, so a recycled row always reports
 * the track it shows. setPlaylist swaps the source and redraws every row.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a screen's track list. Each row shows the track's title (else its path); the current row
 * is highlighted and shows the playlist's playback state. A tap selects the track, and a long press
 * asks the screen to build the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /** Told the position of a tapped row. */
    public interface ItemSelectionListener {
        void onItemSelected(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        void buildItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemSelectionListener selectionListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Not final so setPlaylist can replace it; null is allowed and shows an empty list.
     */
    private Playlist playlist;
    private final int rowLayout;

    public AudioListAdapter(Context context, ItemSelectionListener selectionListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist in the same list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field rather than a position captured here, because this listener
                // outlives the holder's first bind.
                selectionListener.onItemSelected(holder.position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.buildItemContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Stored before the null check, so a row whose item is missing still reports its own
        // position.
        holder.position = position;
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // An empty title counts as none: an item titled "" shows its path.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.path);

        boolean current = playlist.isCurrentIndex(position);
        // The activated flag marks the current row and is cleared again on rows reused for other
        // tracks.
        holder.itemView.setActivated(current);
        // 0 means no icon, both for the current row while Stopped and for every other row.
        int stateIcon = 0;
        if (current) {
            switch (playlist.playbackState) {
                case Preparing:
                case Playing:
                    stateIcon = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    stateIcon = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }
        if (stateIcon != 0) {
            holder.state.setImageResource(stateIcon);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the row layout.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /** The views of one row, and the position they show. */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;
        /**
         * NO_POSITION until the first bind.
         */
        int position = RecyclerView.NO_POSITION;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.title);
            state = (ImageView)itemView.findViewById(R.id.playback_state);
        }
    }
}
