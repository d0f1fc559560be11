/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist field, which
 * setPlaylist replaces before redrawing every row. onCreateViewHolder inflates the row layout
 * given to the constructor, and onBindViewHolder fills the row's title and, if the layout has one,
 * its description view. Each ViewHolder passes a tap to OnItemClickListener.onItemClick and a long
 * press to OnItemActionListener.onCreateItemContextMenu, both with the row's adapter position read
 * at that moment.
 */
package com.ixtato.naywamitegovuanguosept;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, in list order. The current track's row is activated,
 * and its title carries a mark for the playlist's state (playing/preparing or paused).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	/**
	 * Receives the adapter position of the tapped row; it is read when the tap happens, so it
	 * follows inserts and removals made since the row was bound.
	 */
	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemActionListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private static final String PLAYING_MARK = "\u25B6 ";
	private static final String PAUSED_MARK = "\u275A\u275A ";

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemActionListener actionListener;
	private final int rowLayoutRes;
	/**
	 * May be null: the list then shows no rows and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemActionListener actionListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.actionListener = actionListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn because a new playlist may differ in length, order and current
		// track.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// A null playlist makes no row current, so no mark is added and no row is activated.
		boolean isCurrent = playlist != null && playlist.isCurrentIndex(position);
		// A missing item or title becomes an empty string, so a recycled row never keeps the title
		// of the row it showed before.
		String title = (item != null && item.title != null) ? item.title : "";
		if (isCurrent) {
			AudioService.State state = playlist.state;
			// Preparing counts as playing, so the play mark shows as soon as a track is chosen;
			// any other state leaves the title unmarked. Example: the current row, in state
			// Paused, with title Song, shows the two bars, a space and then Song.
			if (state == AudioService.State.Playing || state == AudioService.State.Preparing)
				title = PLAYING_MARK + title;
			else if (state == AudioService.State.Paused)
				title = PAUSED_MARK + title;
		}
		// Set on every bind, to true or false, because a recycled row would otherwise keep the
		// highlight of the row it showed before.
		holder.itemView.setActivated(isCurrent);
		if (holder.titleView != null)
			holder.titleView.setText(title);
		if (holder.descriptionView != null) {
			String description = (item != null) ? item.description : null;
			holder.descriptionView.setText(description);
			// A null or empty description hides the view, so the title has the row to itself.
			holder.descriptionView.setVisibility(
					(description == null || description.length() == 0) ? View.GONE : View.VISIBLE);
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;
		final TextView descriptionView;

		ViewHolder(View itemView) {
			super(itemView);
			// Either view may be absent from the row layout, which is why onBindViewHolder checks
			// both for null.
			titleView = (TextView) itemView.findViewById(R.id.row_title);
			descriptionView = (TextView) itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = getAdapterPosition();
					// NO_POSITION is returned while the row is being removed or the data is being
					// refreshed; such taps are dropped.
					if (position != RecyclerView.NO_POSITION && clickListener != null)
						clickListener.onItemClick(position);
				}
			});
			// A long press opens this row's context menu; the listener fills it.
			itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					int position = getAdapterPosition();
					if (position != RecyclerView.NO_POSITION && actionListener != null)
						actionListener.onCreateItemContextMenu(menu, position);
				}
			});
		}
	}
}
