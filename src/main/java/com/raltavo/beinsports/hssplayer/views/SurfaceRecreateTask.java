/*
 * Swaps the player view's video surface for a fresh one when run, after stopping playback and
 * setting the view to READY; nothing happens without a player.
 */
package com.raltavo.beinsports.hssplayer.views;

import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.raltavo.beinsports.R;

/* package */final class SurfaceRecreateTask implements Runnable {

	private final HSSPlayerView playerView;

	private final RelativeLayout.LayoutParams params;

	/* package */SurfaceRecreateTask(final HSSPlayerView playerView, final RelativeLayout.LayoutParams params) {
		this.playerView = playerView;
		this.params = params;
	}

	@Override
	public void run() {
		if (playerView.player != null) {
			playerView.player.stop();

			playerView.setState(HSSPlayerView.State.READY);
			// Detaching the callback before removing the old view keeps the shared callback from
			// hearing the old surface's destruction.
			playerView.surfaceView.getHolder().removeCallback(playerView.surfaceCallback);
			playerView.removeView(playerView.surfaceView);
			playerView.surfaceView = new SurfaceView(playerView.getContext());
			playerView.surfaceView.setId(R.id.surfaceView);
			playerView.surfaceView.getHolder().addCallback(playerView.surfaceCallback);
			// Index 0 keeps the surface beneath the other children.
			playerView.addView(playerView.surfaceView, 0, params);
			playerView.surfaceView.invalidate();
			playerView.requestLayout();
		}
	}

}
