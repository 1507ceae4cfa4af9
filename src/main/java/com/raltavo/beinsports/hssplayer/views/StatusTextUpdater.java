/*
 * Holds a text and, when run, writes it to the player view's status label, so the update can be
 * queued.
 */
package com.raltavo.beinsports.hssplayer.views;

final class StatusTextUpdater implements Runnable {
	private final HSSPlayerView playerView;
	private final String text;

	StatusTextUpdater(final HSSPlayerView playerView, final String text) {
		this.playerView = playerView;
		this.text = text;
	}

	@Override
	public final void run() {
		playerView.statusText.setText(text);
	}
}
