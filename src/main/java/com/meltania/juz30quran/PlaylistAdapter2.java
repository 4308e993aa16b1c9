/*
 * Shows a podcast playlist as RecyclerView rows. Each row joins the playlist's track with the
 * per-uri cache state and saved position that the cache source reports at bind time. Row positions
 * are playlist indexes, and taps and context menus go to the listener types of PlaylistAdapter
 * with that index. Neither the playlist nor the source pushes changes here, so the two setters,
 * which rebind all rows, are what redraws the rows. Without a cache source every row binds as NONE
 * with no listening bar.
 */
package com.meltania.juz30quran;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode list of a podcast screen: a row per episode with its title, date, duration, cache state,
 * download progress, listening progress and the current-episode mark. The cache source (the screen's
 * AudioCacheService, null while unbound) gives each episode's state and saved position.
 */
public class PlaylistAdapter2 extends RecyclerView.Adapter<PlaylistAdapter2.RowHolder> {

	/** A screen whose banner can be loaded again (AndromoActivity.loadAds). */
	public interface ThemeChangeListener {
		void loadAds();
	}

	/** A screen that names the app's screen classes (AndromoActivity.getActivityClasses). */
	public interface ActivityClassProvider {
		String[] getActivityClasses();
	}

	/**
	 * Background of the current episode's row.
	 */
	private static final int CURRENT_ROW_COLOR = 0x2000897B;

	private final Context context;
	private final PlaylistAdapter.ContextMenuListener menuListener;
	private final PlaylistAdapter.ItemClickListener clickListener;
	private final int rowLayoutId;
	private Playlist playlist;
	private TrackInfoLoader cacheSource;

	public PlaylistAdapter2(Context context, PlaylistAdapter.ContextMenuListener menuListener,
			PlaylistAdapter.ItemClickListener clickListener,
			Playlist playlist, TrackInfoLoader cacheSource, int rowLayoutId) {
		this.context = context;
		this.menuListener = menuListener;
		this.clickListener = clickListener;
		this.playlist = playlist;
		this.cacheSource = cacheSource;
		this.rowLayoutId = rowLayoutId;
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Swapping the source, null included, rebinds all rows so their states and bars match it.
	 */
	public void setCacheSource(TrackInfoLoader source) {
		cacheSource = source;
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
		AudioItem item = playlist.getItem(position);
		holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		String date = dateText(item.date);
		holder.date.setText(date);
		// An empty date hides the view so it takes no space.
		holder.date.setVisibility(date.isEmpty() ? View.GONE : View.VISIBLE);
		// Duration is in seconds; 0 or less leaves the text empty.
		holder.duration.setText(item.duration > 0 ? TimeFormatter.formatSeconds(item.duration) : "");

		CacheItem.CacheState state = cacheSource == null ? CacheItem.CacheState.NONE : cacheSource.getState(item.uri);
		// NONE, READY and STOPPED get no label. The download bar shows only for DOWNLOADING and
		// QUEUED.
		boolean shownState = state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.READY
				&& state != CacheItem.CacheState.STOPPED;
		holder.status.setText(shownState ? state.getLabel(context) : "");
		holder.downloadProgress.setVisibility(state == CacheItem.CacheState.DOWNLOADING
				|| state == CacheItem.CacheState.QUEUED ? View.VISIBLE : View.GONE);

		// -1 without a source, which keeps the bar hidden.
		int listened = cacheSource == null ? -1 : cacheSource.getProgress(item.uri);
		if (listened > 0 && item.duration > 0) {
			// The maximum is the duration times 1000, and the saved position is set on that scale:
			// a 90-second episode gets max 90000, and 45000 fills it halfway.
			holder.listenProgress.setMax(item.duration * 1000);
			holder.listenProgress.setProgress(listened);
			holder.listenProgress.setVisibility(View.VISIBLE);
		} else {
			holder.listenProgress.setVisibility(View.GONE);
		}

		boolean current = playlist.isCurrentIndex(position);
		// Same mapping as PlaylistAdapter, but a Stopped current row hides the mark instead of
		// showing the NONE label.
		CacheItem.CacheState mark = playlist.state == AudioService.PlaybackState.Paused ? CacheItem.CacheState.PAUSED
				: playlist.state == AudioService.PlaybackState.Stopped ? CacheItem.CacheState.NONE
				: CacheItem.CacheState.PLAYING;
		holder.mark.setText(current ? mark.getLabel(context) : "");
		holder.mark.setVisibility(current && mark != CacheItem.CacheState.NONE ? View.VISIBLE : View.GONE);
		// Every row gets a color, not only the current one, so a recycled view loses an old
		// highlight.
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
	}

	// the feed date as a relative span ("3 days ago"); the raw text if it does not parse
	private static String dateText(String date) {
		// An empty result makes the caller hide the date view.
		if (TextUtils.isEmpty(date)) return "";
		Date parsed = DateParser.parse(date);
		// Text that DateParser cannot read is shown unchanged.
		if (parsed == null) return date;
		// Measured against the time of binding, in minutes or coarser and abbreviated; it changes
		// only when the row is bound again.
		return DateUtils.getRelativeTimeSpanString(parsed.getTime(), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title, date, duration, status, mark;
		final ProgressBar downloadProgress, listenProgress;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.title_text);
			date = row.findViewById(R.id.date_text);
			duration = row.findViewById(R.id.time_total);
			status = row.findViewById(R.id.status_text);
			mark = row.findViewById(R.id.current_mark);
			downloadProgress = row.findViewById(R.id.download_progress);
			listenProgress = row.findViewById(R.id.listen_progress);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// A row that no longer stands for an item reports NO_POSITION, and that tap is
			// ignored.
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
