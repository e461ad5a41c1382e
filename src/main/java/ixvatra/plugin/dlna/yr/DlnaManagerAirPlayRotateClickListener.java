package ixvatra.plugin.dlna.yr;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import ixvatra.plugin.dlna.yr.ariplay.view.MirrorVideoView;

/**
 * Holds what was captured when the AirPlay rotate button was bound and forwards every click to the
 * DlnaManager method below, with the clicked view last.
 */
public final  class DlnaManagerAirPlayRotateClickListener implements View.OnClickListener{
    public final Handler handler;
    public final Runnable runnable;
    public final int[] angles;
    public final View rotateView;
    public final MirrorVideoView mirrorView;
    public final int rotateModeStartIndex;
    public final int[] rotateModes;
    public final String[] labels;
    public final TextView tvRotate;
    public final View  btnW,btnH,btnFit;
    public final DlnaManager manager;

    public DlnaManagerAirPlayRotateClickListener(final DlnaManager manager, Handler handler, Runnable runnable, int[] angles, View rotateView, MirrorVideoView mirrorView, int rotateModeStartIndex, int[] rotateModes, String[] labels, TextView tvRotate, View btnW, View btnH, View btnFit) {
        this.manager=manager;
        this.handler = handler;
        this.runnable = runnable;
        this.angles = angles;
        this.rotateView = rotateView;
        this.mirrorView = mirrorView;
        this.rotateModeStartIndex = rotateModeStartIndex;
        this.rotateModes = rotateModes;
        this.labels = labels;
        this.tvRotate = tvRotate;
        this.btnW = btnW;
        this.btnH = btnH;
        this.btnFit = btnFit;
    }

    @Override
    public final void onClick(View v) {
        // Argument order must match that method's parameter list exactly; only this listener also
        // passes mirrorView and rotateModeStartIndex.
        manager._lambda$bindAirPlayRotateButton$10$ixvatra_plugin_dlna_yr_DlnaManager(this.handler, this.runnable, this.angles, this.rotateView, this.mirrorView, this.rotateModeStartIndex, this.rotateModes, this.labels, this.tvRotate, this.btnW, this.btnH, this.btnFit, v);
    }
}
