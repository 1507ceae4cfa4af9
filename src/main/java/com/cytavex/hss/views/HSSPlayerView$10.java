package com.cytavex.hss.views;

import com.raltavo.beinsports.hssplayer.views.HSSPlayerView;

import android.view.View;
import android.widget.AdapterView;

import com.cytavex.player.LgyTrack;

// Inner class
final class HSSPlayerView$10 implements AdapterView.OnItemClickListener {

    final HSSPlayerView playerView;

    HSSPlayerView$10(HSSPlayerView hSSPlayerView) {
        this.playerView = hSSPlayerView;
    }

    /**
     * Applies the tapped item's id as the audio track, then closes the list. Without a player
     * nothing is selected, but the list still closes.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        if (this.playerView.player != null) {
            // the item id holds the audio track index
            this.playerView.player.selectTrack(LgyTrack.TrackType.TYPE_AUDIO, (int) j);
        }
        this.playerView.removeView(this.playerView.controlsView);
        HSSPlayerView.closeOverlay(this.playerView);
    }
}
