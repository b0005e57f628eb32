/*
 * Binds a Playlist to RecyclerView rows. The row count and row contents are read from the playlist
 * at each bind, so after its tracks or current index change, the screen must call setPlaylist
 * before the rows redraw. Each RowHolder forwards clicks and context-menu requests to the two
 * listeners given at construction.
 */
package com.selratia.alisan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView, one row per track with its title and description; the
 * current track's row is activated. A tap on a row goes to the item listener and a long press
 * opens the row's context menu, filled by the menu listener. Both get the row's adapter position,
 * which is RecyclerView.NO_POSITION (-1) for a row being removed.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
  /** Told of a tap on a row. */
  public interface PlaylistAdapterItemListener
  {
    void onItemClick(int position);
  }

  /** Fills the context menu of a long-pressed row. */
  public interface PlaylistAdapterListener
  {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final PlaylistAdapterItemListener itemListener;
  private final PlaylistAdapterListener menuListener;
  private final int rowLayoutResId;
  /**
   * May be null; the adapter then shows no rows.
   */
  private Playlist playlist;

  /**
   * The row layout holds the TextViews row_title and row_description.
   */
  public PlaylistAdapter(final Context context, final PlaylistAdapterItemListener itemListener,
                         final PlaylistAdapterListener menuListener, final Playlist playlist,
                         final int rowLayoutResId)
  {
    this.inflater = LayoutInflater.from(context);
    this.itemListener = itemListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayoutResId = rowLayoutResId;
  }

  /** Shows another playlist, or the same one after its tracks or current index changed. */
  public void setPlaylist(final Playlist playlist)
  {
    this.playlist = playlist;
    // Redraws every row, because the adapter cannot tell which rows changed; this also moves the
    // activated highlight.
    notifyDataSetChanged();
  }

  /** The track at the position, or null. */
  public AudioItem getItem(final int position)
  {
    return this.playlist != null ? this.playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount()
  {
    // Zero rows for a null playlist, so onBindViewHolder never runs without one.
    return this.playlist != null ? this.playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
  {
    // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
    // layout params.
    return new RowHolder(this.inflater.inflate(this.rowLayoutResId, parent, false));
  }

  @Override
  public void onBindViewHolder(final RowHolder holder, final int position)
  {
    // RecyclerView binds only positions below getItemCount, so the item is not null here.
    final AudioItem item = getItem(position);
    holder.title.setText(item.title);
    holder.description.setText(item.description);
    // With currentIndex at -1, no row is activated.
    holder.itemView.setActivated(this.playlist.getCurrentIndex() == position);
  }

  final class RowHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnCreateContextMenuListener
  {
    final TextView title;
    final TextView description;

    RowHolder(final View view)
    {
      super(view);
      // Looked up once per holder and reused across every bind.
      this.title = view.findViewById(R.id.row_title);
      this.description = view.findViewById(R.id.row_description);
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(final View view)
    {
      // The position is read at tap time, not bind time, so it stays correct after rows above have
      // moved.
      itemListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
                                    final ContextMenu.ContextMenuInfo menuInfo)
    {
      // Called each time the menu opens, with the row's position at that moment.
      menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
    }
  }
}
