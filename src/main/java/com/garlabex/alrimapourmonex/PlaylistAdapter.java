/*
 * Adapts a Playlist, which may be null or be swapped with setPlaylist(), to a RecyclerView in
 * which each adapter position is a track index. The listeners therefore receive an index straight
 * into the playlist. Each view holder wires its row's click and context-menu callbacks once, at
 * creation, and looks up its current position only when an event fires. Binding reads the
 * playlist's canPlay() and playbackState to mark the current track.
 */
package com.garlabex.alrimapourmonex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per track (title and description) in the row layout the screen gives.
 * A tap goes to the screen's item-click listener; a long press opens the row's context menu,
 * filled by the screen's context-menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface PlaylistItemClickListener {
        void onItemClick(int position);
    }

    public interface PlaylistContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistContextMenuListener contextMenuListener;
    private final PlaylistItemClickListener itemClickListener;
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistContextMenuListener contextMenuListener,
                           PlaylistItemClickListener itemClickListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since a new playlist can differ anywhere.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false RecyclerView adds the row itself, and the parent is passed only
        // for its layout params.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // GONE rather than hidden, so a row whose description is null or empty takes no space for
        // it.
        holder.description.setVisibility(item != null && item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // the current track is marked while it plays or is paused (the screens redraw on state changes)
        holder.itemView.setActivated(playlist.canPlay(position) && playlist.playbackState != AudioService.PlaybackState.Stopped);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is NO_POSITION when the row is being removed or the data changed before
            // layout ran; the tap is then dropped rather than sent with a stale position.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) itemClickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The same NO_POSITION guard applies: no menu items are added for a row that has no
            // current position.
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) contextMenuListener.populateContextMenu(menu, position);
        }
    }
}
