package com.cytavex.hss.views;

import com.raltavo.beinsports.hssplayer.views.HSSPlayerView;

import android.view.View;
import android.widget.AdapterView;

import com.cytavex.player.LgyTrack;

// Inner class
final class HSSPlayerView$8 implements AdapterView.OnItemClickListener {

    final HSSPlayerView playerView;

    HSSPlayerView$8(HSSPlayerView hSSPlayerView) {
        this.playerView = hSSPlayerView;
    }

    /**
     * Applies the tapped item's id as the subtitle track, then closes the list. Without a player
     * nothing is selected, but the list still closes.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        if (this.playerView.player != null) {
            // the item id holds the subtitle track index
            this.playerView.player.selectTrack(LgyTrack.TrackType.TYPE_SUBTITLE, (int) j);
        }
        this.playerView.removeView(this.playerView.controlsView);
        HSSPlayerView.closeOverlay(this.playerView);
    }
}
