package com.cytavex.hss.views;

import com.raltavo.beinsports.hssplayer.views.HSSPlayerView;

import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.raltavo.beinsports.R;

// Inner class
final class HSSPlayerView$6 implements Runnable {

    final HSSPlayerView playerView;
    final RelativeLayout.LayoutParams layoutParams;

    HSSPlayerView$6(HSSPlayerView hSSPlayerView, RelativeLayout.LayoutParams layoutParams) {
        this.playerView = hSSPlayerView;
        this.layoutParams = layoutParams;
    }

    /**
     * Does nothing without a player. Otherwise it stops playback, returns to READY and swaps in a
     * new SurfaceView that keeps the same id, callback and layout params.
     */
    @Override
    public final void run() {
        if (this.playerView.player != null) {
            this.playerView.player.stop();
            this.playerView.setState(HSSPlayerView.State.READY);
            // recreate the surface view in place of the old one
            this.playerView.surfaceView.getHolder().removeCallback(this.playerView.surfaceCallback);
            this.playerView.removeView(this.playerView.surfaceView);
            this.playerView.surfaceView = new SurfaceView(this.playerView.getContext());
            this.playerView.surfaceView.setId(R.id.surfaceView);
            this.playerView.surfaceView.getHolder().addCallback(this.playerView.surfaceCallback);
            // Index 0 keeps the surface behind the other children.
            this.playerView.addView(this.playerView.surfaceView, 0, this.layoutParams);
            this.playerView.surfaceView.invalidate();
            this.playerView.requestLayout();
        }
    }
}
