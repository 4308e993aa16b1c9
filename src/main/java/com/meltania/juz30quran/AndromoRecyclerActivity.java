/*
 * Shows the app's top-level screens as a vertical list of titles and opens the one tapped.
 * AndromoActivity.onCreate calls setContentLayout to set the dashboard layout, and this onCreate
 * then gives the recycler an EntryAdapter over getActivityClasses(). Each row takes its title from
 * AppUtils.getActivityName by row position. A tap passes that position's class name to openEntry,
 * which either starts the screen or runs the entry's intent.
 */
package com.meltania.juz30quran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen that lists the app's screens of getActivityClasses() by title; a tap opens one.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
	private static final String TAG = "AndromoRecyclerActivity";

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.dashboard);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The recycler exists only after super.onCreate has run setContentLayout, so this lookup
		// must come after that call.
		RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(new EntryAdapter(getActivityClasses()));
	}

	/** Starts the screen of an entry, or runs the intent of an entry that is no activity. */
	protected void openEntry(String className) {
		try {
			// Entries are names relative to the package. For example, the entry "Dashboard"
			// becomes getPackageName() + ".Dashboard".
			Class<?> cls = Class.forName(getPackageName() + "." + className);
			if (Activity.class.isAssignableFrom(cls)) {
				startActivity(new Intent(this, cls));
			} else {
				// An entry that is no activity needs a public no-argument constructor and a public
				// runIntent(Context) method. Any failure, including a class that cannot be found,
				// only reaches the log below.
				cls.getMethod("runIntent", Context.class).invoke(cls.newInstance(), this);
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to open " + className, e);
		}
	}

	private class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final String[] classNames;

		EntryAdapter(String[] classNames) {
			this.classNames = classNames;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View row = LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_1, parent, false);
			return new RecyclerView.ViewHolder(row) { };
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			((TextView) holder.itemView).setText(AppUtils.getActivityName(AndromoRecyclerActivity.this, position));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The title and the class name of a row come from the same position in
					// activity_000_classes, which AppUtils.getActivityName also reads.
					openEntry(classNames[position]);
				}
			});
		}

		@Override
		public int getItemCount() {
			return classNames.length;
		}
	}
}
