/*
 * Click handler that has the welcome screen open the publisher selection screen, forwarding its
 * launching intent's extras.
 */
package com.mellabex.library.publisherSelection;

import android.view.View;

class OpenPublisherSelectionListener implements View.OnClickListener {

	final WelcomeActivity activity;

	OpenPublisherSelectionListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startNextActivity(PublisherSelectionActivity.class);
	}

}
