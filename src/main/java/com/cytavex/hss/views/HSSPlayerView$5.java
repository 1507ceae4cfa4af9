package com.cytavex.hss.views;

import com.raltavo.beinsports.hssplayer.views.HSSPlayerView;

// Inner class
final class HSSPlayerView$5 implements Runnable {

    final HSSPlayerView playerView;
    final String text;

    HSSPlayerView$5(HSSPlayerView hSSPlayerView, String str) {
        this.playerView = hSSPlayerView;
        this.text = str;
    }

    /**
     * Shows the text captured at construction in the info text view.
     */
    @Override
    public final void run() {
        this.playerView.statusText.setText(this.text);
    }
}
