/*
 * RecyclerView adapter that binds a playlist's tracks to rows built from a given layout, marking
 * the current track's row as activated. Tap and long-press listeners are attached once per row
 * holder and read its adapter position when fired, so they follow the row after it is rebound. The
 * context menu gets the screen's own items first, then the player's items, using fixed group ids
 * that the screens handle in their menu callbacks.
 */
package com.zenneTix.molek;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each shows a track's title and description, and the current
 * track's row is activated. A tap selects a track; a long press opens the track's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onTrackSelected(int index);
    }

    /**
     * Adds the screen's own items to a track's context menu.
     */
    public interface OnItemLongClickListener {
        void populateTrackContextMenuItems(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemLongClickListener longClickListener;
    private final int rowLayoutId;
    /**
     * Replaced by updatePlaylist; a null playlist shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemLongClickListener longClickListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public Object getItem(int position) {
        // Returns null while no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void updatePlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ anywhere.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the row was bound; it is
                // RecyclerView.NO_POSITION (-1) for a row that is being removed.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // The screen's items come before the player's in the menu.
                longClickListener.populateTrackContextMenuItems(menu, position);
                addPlayerItems(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called while getItemCount is above zero, which needs a non-null playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Activated is the state the row's drawables can use to highlight the current track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * The download items go to downloadable tracks that are not live; pause and stop to the
     * current track. The group ids are the ones the screens handle; the item id is the position.
     */
    private void addPlayerItems(ContextMenu menu, int position) {
        // A -1 position from a row being removed is passed to the playlist unchecked; the method
        // adds nothing when the playlist returns null.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        boolean downloadable = item.isDownloadable() && !item.trackType.isLive();
        if (downloadable) {
            // Groups 11 to 13 and 15 are the download and stream items; 14 is plain play for
            // tracks that cannot be downloaded.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(15, position, 0, R.string.audio_context_menu_stream);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Pause and stop appear only on the current track's row.
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind is offered on every row.
        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        if (downloadable) {
            // Delete comes last and only for downloadable tracks, whose file the download cache
            // may hold.
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }
}
