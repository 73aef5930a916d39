/*
 * Must be created on the UI thread, because the constructor reads the list view: it records the
 * item count, the first visible position and that row's pixel offset before the data changes.
 * doInBackground fetches every message and only then marks them all read. onPostExecute replaces
 * the adapter's contents and hands the stored position to ScrollRunnable.
 */
package com.syrevel.gtracegoiot;

import android.os.AsyncTask;
import android.view.View;

import java.util.List;

/**
 * Reloads the message history into the messenger's list and marks the messages read. The list
 * position is kept for ScrollRunnable, which places the list once it is drawn again.
 */
class LoadMessagesTask extends AsyncTask<Void, Void, List> {
	final ActivityMessenger messenger;
	int totalCount;
	int firstVisible;
	int firstOffset;

	LoadMessagesTask(ActivityMessenger messenger) {
		this.messenger = messenger;
		totalCount = ActivityMessenger.adapter.getCount();
		firstVisible = messenger.messageList.getFirstVisiblePosition();
		View first = messenger.messageList.getChildAt(0);
		// An empty list has no child 0, so the offset is then 0.
		firstOffset = (first == null) ? 0 : first.getTop();
	}

	@Override
	protected List doInBackground(Void... params) {
		List messages = messenger.dbHelper.getAllMessages();
		messenger.dbHelper.markAllMessagesRead();
		return messages;
	}

	@Override
	protected void onPostExecute(List result) {
		ActivityMessenger.adapter.clear();
		ActivityMessenger.adapter.addAll(result);
		PreDrawListener listener = new PreDrawListener(messenger.messageList);
		listener.action = new ScrollRunnable(this, listener);
	}
}
