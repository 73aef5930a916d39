/*
 * Runs after a form submit and brings the forms scroll view back to the top using an instant jump,
 * a page scroll up and a smooth scroll. It then makes the scroll view focusable.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class ScrollToTopTask implements Runnable {
	final FormSubmitListener submitListener;

	ScrollToTopTask(FormSubmitListener fsl) {
		submitListener = fsl;
	}

	@Override
	public void run() {
		submitListener.forms.scrollView.scrollTo(0, 0);
		submitListener.forms.scrollView.pageScroll(View.FOCUS_UP);
		submitListener.forms.scrollView.smoothScrollTo(0, 0);
		submitListener.forms.scrollView.setFocusable(true);
	}
}
