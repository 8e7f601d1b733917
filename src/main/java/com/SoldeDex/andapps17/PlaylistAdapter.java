/*
 * Binds each track of a Playlist to one RecyclerView row. Row count and items come straight from
 * the Playlist, and cache status and saved progress come from an optional CacheControl.
 * setPlaylist and setCacheControl swap those sources and redraw every row, so the owner can hand
 * them in or withdraw them as its services connect and disconnect. Each RowHolder reports taps and
 * context-menu requests to the two listener interfaces with its current adapter position, and the
 * owner performs every action.
 */
package com.SoldeDex.andapps17;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, from a row layout with the views title_text,
 * date_text and status_text (cache status and saved position). The current track's title is bold and
 * its status line shows the playback state while it plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row. The position is RecyclerView.NO_POSITION (-1)
     * when the row is being removed or rebound, so implementations must check the range.
     */
    public interface PlaylistItemListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        /**
         * Called when a row is long pressed, to fill its context menu
         */
        void onBuildItemMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final PlaylistItemListener itemListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null. getItemCount then reports zero rows, which keeps onBindViewHolder from ever
     * running without a playlist.
     */
    private Playlist playlist;
    /**
     * May be null. Rows then get no cache or saved-position text; only the current track's
     * playback state can still fill the status line.
     */
    private CacheControl cacheControl;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, ContextMenuListener menuListener,
                           Playlist playlist, CacheControl cacheControl, int rowLayoutRes) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheControl = cacheControl;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because a new playlist can change both the item count and every item.
        notifyDataSetChanged();
    }

    public void setCacheControl(CacheControl cacheControl) {
        this.cacheControl = cacheControl;
        notifyDataSetChanged();
    }

    /**
     * @return the item of a row, or null for an invalid index
     */
    public AudioItem getItem(int index) {
        // Handles only the no-playlist case here; any range check on the index is left to
        // Playlist.getItem.
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes the parent with attachToRoot false, so the row gets layout params from the
        // RecyclerView while the RecyclerView itself attaches the view.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Sets the typeface on every bind because holders are recycled; otherwise a row that once
        // showed the current track would stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        setText(holder.date, item.pubDate);
        // Builds the status from the cache label and any saved position joined by " · ". An empty
        // label with a positive progress gives the saved-position text alone.
        String status = null;
        if (cacheControl != null) {
            status = cacheControl.getStatus(item.uri).getLabel(context);
            int progress = cacheControl.getProgress(item.uri);
            // Zero or negative progress means no saved position, so nothing is appended.
            if (progress > 0) {
                String saved = context.getString(R.string.saved_position, TimeFormatter.formatMillis(progress));
                status = (status.length() > 0) ? status + " · " + saved : saved;
            }
        }
        // For the current track, a non-stopped playback state replaces the cache text entirely.
        // Playing and Paused get their own strings, and every other non-stopped state shows the
        // buffering string.
        if (playlist.isCurrentIndex(position) && playlist.state != AudioService.PlaybackState.Stopped) {
            status = context.getString(playlist.state == AudioService.PlaybackState.Playing ? R.string.status_playing
                : playlist.state == AudioService.PlaybackState.Paused ? R.string.status_paused : R.string.buffering);
        }
        setText(holder.status, status);
    }

    /**
     * Shows the text, or hides the view when there is none
     */
    private static void setText(TextView view, String text) {
        // A null or empty text hides the view with GONE so the row collapses. The text is still
        // cleared, so a recycled holder never keeps an old value.
        boolean shown = text != null && text.length() > 0;
        view.setText(shown ? text : "");
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Inner class so it can reach the adapter's listeners. The click and context-menu listeners
     * are attached once when the holder is created, not on each bind.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            date = (TextView) row.findViewById(R.id.date_text);
            status = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return NO_POSITION (-1) here, so the listener must handle
            // negative indexes.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onBuildItemMenu(menu, getAdapterPosition());
        }
    }
}
