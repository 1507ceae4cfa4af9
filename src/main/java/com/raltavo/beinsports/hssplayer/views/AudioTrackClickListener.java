/*
 * Handles a tap in the audio track list by selecting that row's audio track, when a player exists,
 * and then closing the overlay.
 */
package com.raltavo.beinsports.hssplayer.views;

import android.view.View;
import android.widget.AdapterView;

import com.cytavex.player.LgyTrack;

/**
 * OnItemClickListener for audio tracks list.
 *
 */
/* package */final class AudioTrackClickListener implements AdapterView.OnItemClickListener {

	private final HSSPlayerView playerView;

	AudioTrackClickListener(final HSSPlayerView playerView) {
		this.playerView = playerView;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		if (playerView.player != null) {
			// Uses the adapter's row id, not the position, narrowed to int.
			playerView.player.selectTrack(LgyTrack.TrackType.TYPE_AUDIO, (int) id);
		}
		playerView.removeView(playerView.controlsView);
		HSSPlayerView.closeOverlay(this.playerView);
	}

}
