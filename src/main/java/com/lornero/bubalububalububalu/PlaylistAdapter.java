/*
 * Binds a Playlist's items to rows inflated from the layout resource passed in, and treats a null
 * playlist as empty in getItem and getItemCount. setPlaylist swaps the list and rebinds every row.
 * Each bind sets the row's text, hides an empty description and marks whether the row is the
 * current track. Every RowHolder acts as its row's click and context-menu listener and passes the
 * holder's live adapter position to the matching listener.
 */
package com.lornero.bubalububalububalu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, the current track's row is
 * activated, a tap goes to the ItemClickListener and a long press opens the row's context menu,
 * which the ItemContextListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayoutRes;
    /**
     * May be null, and setPlaylist replaces it; getItem and getItemCount check for null, and
     * binding only happens when the count is above zero.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No range of changes is known, so every row is rebound, including its current-track mark.
        notifyDataSetChanged();
    }

    /** The row's item, or null when there is none at that position. */
    public AudioItem getItem(int position) {
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so an empty or null description takes no space.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Set both ways on every bind, because a recycled row may still carry the mark of an
        // earlier track.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.item_title);
            description = row.findViewById(R.id.item_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at tap time rather than stored at bind time, so a moved row reports where it is
            // now; NO_POSITION means the holder was removed or a data change is waiting for
            // layout.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                contextListener.onItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
