/*
 * Shows a playlist as RecyclerView rows and passes taps and long-press menus back to the screen
 * with the playlist index. Row positions are playlist indexes, because getItemCount and
 * onBindViewHolder both read the playlist directly. A null playlist shows no rows. Nothing here
 * watches the playlist, so setPlaylist, which rebinds every row, is the only thing in this class
 * that redraws the rows.
 */
package com.meltania.juz30quran;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of an audio screen: a row per track with its title, the current track marked
 * with the playlist's play or pause state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/** Builds a row's context menu; position is the playlist index. */
	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/** Told of a tap on a row; position is the playlist index. */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	private final Context context;
	private final ContextMenuListener menuListener;
	private final ItemClickListener clickListener;
	private final int rowLayoutId;
	/**
	 * Not final because setPlaylist replaces it; while null the list is empty.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ContextMenuListener menuListener, ItemClickListener clickListener,
			Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.menuListener = menuListener;
		this.clickListener = clickListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	/**
	 * Passing the same playlist again still rebinds all rows, which redraws the mark after the
	 * current index or playback state changed.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// A track without a title shows its uri instead.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		boolean current = playlist.isCurrentIndex(position);
		// Paused shows the PAUSED label, Stopped the NONE label, and any other state the PLAYING
		// label; only the current row gets it and is set activated.
		CacheItem.CacheState mark = playlist.state == AudioService.PlaybackState.Paused ? CacheItem.CacheState.PAUSED
				: playlist.state == AudioService.PlaybackState.Stopped ? CacheItem.CacheState.NONE
				: CacheItem.CacheState.PLAYING;
		holder.mark.setText(current ? mark.getLabel(context) : "");
		holder.itemView.setActivated(current);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title, mark;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.title_text);
			mark = row.findViewById(R.id.current_mark);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// NO_POSITION means the row no longer stands for an item, for example while it is
			// being removed, so the tap is dropped instead of passing -1.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) clickListener.onItemClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) menuListener.onCreateItemContextMenu(menu, position);
		}
	}
}
