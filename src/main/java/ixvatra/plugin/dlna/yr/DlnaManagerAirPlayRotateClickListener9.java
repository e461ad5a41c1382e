package ixvatra.plugin.dlna.yr;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

/**
 * Same as the other rotate listeners but without a mirror view or start index; clicks go to the
 * method numbered $8.
 */
public final  class DlnaManagerAirPlayRotateClickListener9 implements View.OnClickListener {
    public final Handler handler;
    public final Runnable runnable;
    public final int[] angles;
    public final View rotateView;
    public final int[] rotateModes;
    public final String[] labels;
    public final TextView tvRotate;
    public final View btnW;
    public final View btnH;
    public final View btnFit;

    public final   DlnaManager manager;

    public DlnaManagerAirPlayRotateClickListener9(DlnaManager manager, Handler handler, Runnable runnable, int[] angles, View rotateView, int[] rotateModes, String[] labels, TextView tvRotate, View btnW, View btnH, View btnFit) {
        this.manager = manager;
        this.handler = handler;
        this.runnable = runnable;
        this.angles = angles;
        this.rotateView = rotateView;
        this.rotateModes = rotateModes;
        this.labels = labels;
        this.tvRotate = tvRotate;
        this.btnW = btnW;
        this.btnH = btnH;
        this.btnFit = btnFit;
    }

    @Override
    public final void onClick(View v) {
        // Argument order must match that method's parameter list exactly, with the clicked view
        // last.
        this.manager._lambda$bindAirPlayRotateButton$8$ixvatra_plugin_dlna_yr_DlnaManager(this.handler, this.runnable, this.angles, this.rotateView, this.rotateModes, this.labels, this.tvRotate, this.btnW, this.btnH, this.btnFit, v);
    }
}
