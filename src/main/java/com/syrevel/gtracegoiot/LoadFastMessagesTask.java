/*
 * Runs the database query off the UI thread, then swaps the result into the shared static message
 * list on the UI thread. It must be executed with one argument, the search text; null or empty
 * lists the entries under activity.currentSeq instead.
 */
package com.syrevel.gtracegoiot;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.List;

/**
 * Loads the fast messages: those matching the search text in every folder, or else the entries of
 * the current folder.
 */
class LoadFastMessagesTask extends AsyncTask<String, Void, List> {
	final ActivityFastMessages activity;

	LoadFastMessagesTask(ActivityFastMessages activity) {
		this.activity = activity;
	}

	@Override
	protected List doInBackground(String... search) {
		if (!TextUtils.isEmpty(search[0]))
			return activity.dbHelper.searchDescriptions(DatabaseHelper.TYPE_FAST_MESSAGE, search[0]);
		return activity.dbHelper.getDescriptionsByTypeAndFather(DatabaseHelper.TYPE_FAST_MESSAGE, activity.currentSeq);
	}

	@Override
	protected void onPostExecute(List result) {
		// The list is changed in place rather than through the adapter, so notifyDataSetChanged
		// must follow for the view to redraw.
		ActivityFastMessages.messages.clear();
		ActivityFastMessages.messages.addAll(result);
		activity.adapter.notifyDataSetChanged();
		PreDrawListener watcher = new PreDrawListener(activity.listView);
		watcher.action = new ActionTask(this, watcher);
	}
}
