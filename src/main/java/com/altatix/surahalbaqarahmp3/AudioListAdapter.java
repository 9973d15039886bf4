/*
 * Adapts a Playlist to a RecyclerView. Each row shows the track's title, shows its description
 * only when it is not empty, and marks the current index with a marker view and the activated
 * state. A tap goes to the selection listener. A long press builds a context menu from three
 * sources: the listener's items, the cache state read through cacheManager, and the playlist's
 * player state. Both public fields may be null. setPlaylist is the method here that also refreshes
 * the rows, so assigning the playlist field directly leaves the shown rows stale until the data
 * set is notified.
 */
package com.altatix.surahalbaqarahmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row a track with its title and description and the current track
 * marked. A tap selects the track; a long press opens the track's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /**
     * Told when a row is tapped.
     */
    public interface OnTrackSelectedListener {
        /**
         * The position comes from getAdapterPosition at tap time, so it can be
         * RecyclerView.NO_POSITION (-1) while the row is being removed.
         */
        void onTrackSelected(int position);
    }

    /**
     * Fills in the first items of a row's context menu.
     */
    public interface TrackContextMenuListener {
        void populateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * The views of a row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * Hidden with INVISIBLE rather than GONE, so the row keeps the marker's space and the
         * title does not shift when the current track changes.
         */
        final View marker;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.audio_item_title);
            description = (TextView) itemView.findViewById(R.id.audio_item_description);
            marker = itemView.findViewById(R.id.audio_item_current);
        }
    }

    private final Context context;
    private final OnTrackSelectedListener trackSelectedListener;
    private final TrackContextMenuListener contextMenuListener;
    /** The playlist shown; may be null. */
    public Playlist playlist;
    /** The cache, set once the cache service is bound; null until then. */
    public CacheManager cacheManager;

    public AudioListAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                            TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // Both listeners read the holder's adapter position when they fire instead of capturing
        // one now, because the holder is recycled and rebound to other positions.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trackSelectedListener != null) {
                    trackSelectedListener.onTrackSelected(holder.getAdapterPosition());
                }
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null playlist, or a null item from getItem, gives an empty title and a hidden
        // description instead of failing.
        final AudioItem item = playlist != null ? playlist.getItem(position) : null;
        holder.title.setText(item != null ? item.title : "");
        final String description = item != null ? item.description : null;
        holder.description.setText(description);
        holder.description.setVisibility(description != null && description.length() > 0 ?
                View.VISIBLE : View.GONE);
        final boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The activated state lets a state-aware background highlight the current row as well as
        // the marker.
        holder.itemView.setActivated(current);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Builds a row's context menu: the listener's items first, then the cache items (groups 11,
     * 12, 13 and 19, only with a cache) and the player items (groups 14 to 18) that fit the track's
     * state. Each item's id is the position.
     */
    void populateContextMenu(ContextMenu menu, int position) {
        // The listener runs first, so its items come before the cache and player items.
        if (contextMenuListener != null) {
            contextMenuListener.populateTrackContextMenu(menu, position);
        }
        final AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        final CacheManager cache = cacheManager;
        if (cache != null) {
            // contains is checked before getItem because a cache map hands back an empty item for
            // an unknown uri. This way, a track the cache has never seen gives a null status and
            // counts as not complete.
            final CacheItem cacheItem = item.uri != null && cache.contains(item.uri) ?
                    cache.getItem(item.uri) : null;
            final boolean complete = cacheItem != null && cacheItem.complete;
            final CacheItem.Status status = cacheItem != null ? cacheItem.status : null;
            // For example, an http REMOTE_FILE track with no cache entry has status null and is
            // not complete, so both download items are added. A QUEUED or DOWNLOADING track gets
            // neither.
            if (item.isCacheable() && !item.type.isLiveStream() && !complete
                    && status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if (complete) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
        // The playlist is not null here, because the item above came from it.
        final boolean current = playlist.isCurrentIndex(position);
        final AudioService.State state = playlist.playerState;
        // Play is offered on any other track, and on the current one only when it is stopped. For
        // the current track, Paused gives Resume, Stop and Restart, Playing gives Pause, Stop and
        // Restart, and Preparing gives only Stop.
        if (!current || state == AudioService.State.Stopped) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current) {
            if (state == AudioService.State.Paused) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            }
            if (state == AudioService.State.Playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (state == AudioService.State.Playing || state == AudioService.State.Paused
                    || state == AudioService.State.Preparing) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (state == AudioService.State.Playing || state == AudioService.State.Paused) {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }
}
