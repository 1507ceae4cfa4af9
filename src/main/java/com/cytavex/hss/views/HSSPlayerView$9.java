package com.cytavex.hss.views;

import com.raltavo.beinsports.hssplayer.views.HSSPlayerView;

import android.view.View;

// Inner class
final class HSSPlayerView$9 implements View.OnClickListener {

    final HSSPlayerView playerView;

    HSSPlayerView$9(HSSPlayerView hSSPlayerView) {
        this.playerView = hSSPlayerView;
    }

    /**
     * Closes the track list without selecting a track, through the same close path as item taps.
     */
    @Override
    public final void onClick(View view) {
        this.playerView.removeView(this.playerView.controlsView);
        HSSPlayerView.closeOverlay(this.playerView);
    }
}
