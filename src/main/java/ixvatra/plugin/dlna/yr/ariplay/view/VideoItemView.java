/*
 * A cell of the split-screen group that holds one player view reference at a time. setExVideoView
 * adds the player on top and sizes it to the cell. resizeExVideoView applies a given size and lets
 * the player adapt through fix. removeView strips input handling for the PC mirroring models, then
 * forgets the player.
 */
package ixvatra.plugin.dlna.yr.ariplay.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ex.media.ExPlayer;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;

public class VideoItemView extends FrameLayout {


    private ExVideoView exVideoView;

    public VideoItemView(Context context) {
        super(context);
    }

    public ExVideoView getExVideoView() {
        return exVideoView;
    }

    public void setExVideoView(ExVideoView exVideoView) {
        this.exVideoView = exVideoView;
        // Added at the end of the child list, so it draws above any existing children.
        addView(exVideoView, getChildCount());
        ViewGroup.LayoutParams layoutParams = exVideoView.getLayoutParams();
        // Takes the cell's current size, which is 0x0 before the cell's first layout, until
        // resizeExVideoView sets a real size.
        layoutParams.width = getWidth();
        layoutParams.height = getHeight();
        exVideoView.setLayoutParams(layoutParams);
    }

    public void resizeExVideoView(int videoWidth, int videoHeight) {
        if (null == exVideoView) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = exVideoView.getLayoutParams();
        layoutParams.width = videoWidth;
        layoutParams.height = videoHeight;
        exVideoView.setLayoutParams(layoutParams);
        PluginLogger.e("--==>","videoWidth::"+videoWidth+" videoHeight::"+videoHeight);
        // fix runs after the new params are set, so the subclass sees the same size; requestLayout
        // then applies it.
        exVideoView.fix(videoWidth, videoHeight);
        exVideoView.requestLayout();
    }

    @Override
    public void removeView(View view) {
        // Only the two PC mirroring models get control turned off and click, focus and touch
        // stripped from the removed view.
        if (ExPlayer.MODEL_TYPE_MIRACAST_PC == exVideoView.getViewModel() || ExPlayer.MODEL_TYPE_USB_DISPLAY_PC == exVideoView.getViewModel()) {
            exitControl(view);
        }
        // The reference is cleared whichever view is removed.
        exVideoView = null;
        super.removeView(view);
    }

    private  void exitControl(View view) {
        exVideoView.setUseControl(false);
        view.setClickable(false);
        view.setFocusable(false);
        view.setOnTouchListener(null);
    }

}
