/*
 * Each time the view is about to draw, posts a Runnable to the view's queue. This starts as soon
 * as the constructor registers the listener and continues until unregister is called.
 */
package com.syrevel.gtracegoiot;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Registered on a list after it is reloaded; before the list is drawn it posts its action, which
 * unregisters it.
 */
class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	private final View view;
	/**
	 * Must be set before the next draw, because onPreDraw posts whatever this holds at that
	 * moment.
	 */
	Runnable action;

	PreDrawListener(View view) {
		this.view = view;
		view.getViewTreeObserver().addOnPreDrawListener(this);
	}

	@Override
	public boolean onPreDraw() {
		view.post(action);
		// Returning true lets the pending draw go ahead instead of cancelling it.
		return true;
	}

	void unregister() {
		view.getViewTreeObserver().removeOnPreDrawListener(this);
	}
}
