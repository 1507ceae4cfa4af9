/*
 * Handles a tap in the subtitle list by selecting that row's subtitle track, when a player exists,
 * and then closing the overlay.
 */
package com.raltavo.beinsports.hssplayer.views;

import android.view.View;
import android.widget.AdapterView;

import com.cytavex.player.LgyTrack;

/**
 * OnItemClickListener for subtitle list.
 *
 */
/* package */final class SubtitleTrackClickListener implements AdapterView.OnItemClickListener {

	private final HSSPlayerView playerView;

	SubtitleTrackClickListener(final HSSPlayerView playerView) {
		this.playerView = playerView;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		if (playerView.player != null) {
			// Passes the adapter's row id, narrowed to int, rather than the position.
			playerView.player.selectTrack(LgyTrack.TrackType.TYPE_SUBTITLE, (int) id);
		}
		playerView.removeView(playerView.controlsView);
		HSSPlayerView.closeOverlay(this.playerView);
	}

}
