/*
 * Click handler for dismissing the overlay, taking the same steps as the close handler: remove the
 * controls view, then close the overlay.
 */
package com.raltavo.beinsports.hssplayer.views;

import android.view.View;

/**
 * OnClickListener to dismiss overlay screen.
 *
 */
/* package */final class OverlayDismissClickListener implements View.OnClickListener {

	private final HSSPlayerView playerView;

	OverlayDismissClickListener(final HSSPlayerView playerView) {
		this.playerView = playerView;
	}

	@Override
	public final void onClick(final View v) {
		playerView.removeView(playerView.controlsView);
		HSSPlayerView.closeOverlay(this.playerView);
	}

}
