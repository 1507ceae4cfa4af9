/*
 * Click handler that removes the player view's controls and then closes its overlay, using only
 * the player view given at construction.
 */
package com.raltavo.beinsports.hssplayer.views;

import android.view.View;

/**
 * OnClickListener to close overlay screen.
 *
 */
/* package */final class OverlayCloseClickListener implements View.OnClickListener {

	private final HSSPlayerView playerView;

	OverlayCloseClickListener(final HSSPlayerView playerView) {
		this.playerView = playerView;
	}

	@Override
	public final void onClick(final View v) {
		playerView.removeView(playerView.controlsView);
		HSSPlayerView.closeOverlay(this.playerView);
	}

}
