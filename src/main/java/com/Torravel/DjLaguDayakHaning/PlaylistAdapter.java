/*
 * Binds a Playlist to RecyclerView rows. Each row is inflated from the layout resource given at
 * construction and filled with its track's title and description. The row at the playlist's
 * current index also gets a playing or paused icon. Taps and long presses pass from the row holder
 * to the two listeners with the row's adapter position, so the listeners look the track up again
 * through getItem. setPlaylist swaps the whole list and redraws every row. Counts and items are
 * always read from the current playlist, so a null playlist shows no rows.
 */
package com.Torravel.DjLaguDayakHaning;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each track's title and description, and whether it is the
 * track that plays or is paused. A tap plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist replaces it, and getItem and getItemCount read it afresh on every
     * call, so null here simply means no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The row's track, or null out of range. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // 0 stands for no icon. A row gets no icon when it is not current, or when it is current
        // and the player is Stopped; a current row in any state other than Paused or Stopped shows
        // the playing icon.
        int state = 0;
        if (playlist.isCurrentIndex(position)) {
            state = playlist.playerState == AudioService.PlaybackState.Paused ? R.drawable.ic_row_paused
                    : playlist.playerState == AudioService.PlaybackState.Stopped ? 0 : R.drawable.ic_row_playing;
        }
        // Both the image and the visibility are set on every bind because holders are recycled. A
        // holder that last showed the current row is cleared here.
        holder.state.setImageResource(state);
        holder.state.setVisibility(state == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not bind time, so it follows rows that moved since
            // binding. It is RecyclerView.NO_POSITION (-1) while the adapter is being refreshed.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
