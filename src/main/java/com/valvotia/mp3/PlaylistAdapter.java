package com.valvotia.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. Each row shows the track title and, beside it, the playback
 * state of the current track and the cache state of a downloadable one. A tap and a long press
 * go back to the screen, which owns the playlist logic: onRowClick plays, onRowContextMenu fills
 * the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    public interface OnRowContextMenuListener {
        void onRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnRowClickListener clickListener,
                           OnRowContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText((item != null) ? item.title : null);

        // Only the current track has a playback state; the others show their cache state alone.
        String state = playlist.isCurrentIndex(position) ? playlist.playbackState.name() : "";
        String cacheState = (item != null && item.isDownloadable()) ? getCacheState(item) : null;
        if (cacheState != null) {
            state = (state.length() == 0) ? cacheState : state + " · " + cacheState;
        }
        holder.stateView.setText(state);
    }

    /**
     * The track's state in the shared download cache, null when it has none. The screens select
     * "audio_cache.dat" as the cache service's current file, so that map holds the states.
     */
    private String getCacheState(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !cache.contains(item.uri)) {
            return null;
        }
        return cache.getItem(item.uri).state.name();
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView stateView;

        RowHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            stateView = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            // Also makes the row long-clickable: a long press shows this context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onRowContextMenu(menu, getAdapterPosition());
        }
    }
}
