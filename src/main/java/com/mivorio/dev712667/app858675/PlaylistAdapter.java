/*
 * Binds each position of the held playlist to a row inflated from the layout given at
 * construction, with a ViewHolder keeping each row's two text views. The screen passes itself as
 * both listeners, so taps and menu requests go back to it with the row's position. Which row is
 * current, and whether it plays, is read from the playlist only when a row is bound, so a change
 * in either shows only after setPlaylist or another rebind.
 */
package com.mivorio.dev712667.app858675;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked and shown in bold while
 * it plays. A tap reports the row's position; a long press builds the row's context menu through
 * the screen.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the title and description views once per inflated row, so binding a recycled row
     * needs no further lookups.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private final int currentRowColor;
    /**
     * May be null, in which case getItemCount returns 0 and getItem returns null.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener,
                    ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
        this.currentRowColor = context.getResources().getColor(R.color.row_current);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may have changed, so every row is redrawn rather than single positions.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each listener is attached once per holder and asks the holder for its position only at
        // event time, so a recycled row reports the row it now shows, not the one it was created
        // for.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateItemMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed here, since rows are bound only while getItemCount is above 0,
        // which needs a non-null playlist.
        AudioItem item = playlist.getItem(position);
        boolean current = (position == playlist.getCurrentIndex());
        boolean playing = current && (playlist.playbackState == AudioService.PlaybackState.Playing);

        // An item with a null or empty title shows its url instead.
        holder.title.setText(((item.title != null) && !item.title.isEmpty()) ? item.title : item.url);
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.description.setVisibility(((item.description != null) && !item.description.isEmpty())
                ? View.VISIBLE : View.GONE);
        // Colour 0 is transparent, and it is set explicitly so that a recycled row that was
        // current loses its highlight.
        holder.itemView.setBackgroundColor(current ? currentRowColor : 0);
    }
}
