/*
 * Abstract base for the player tiles: a FrameLayout with a title label in its top-left corner,
 * hidden until a non-empty title is set. It also holds plain values for view model, angle and
 * player id that other code reads. Subclasses supply stop, sizing, mute and control behaviour, and
 * read the package-visible mute, useControl and tvTitle fields directly.
 */
package ixvatra.plugin.dlna.yr.ariplay.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class ExVideoView extends FrameLayout {

    boolean mute;
    private int playerId;
    boolean useControl;
    TextView tvTitle;

    public ExVideoView(Context context) {
        super(context);
        tvTitle = new TextView(context);
        tvTitle.setTextSize(18);
        tvTitle.setTextColor(Color.WHITE);
        // 需要加背景
        tvTitle.setPadding(10, 10, 10, 10);
        // Black at alpha 180 of 255 behind the text keeps the white title readable over video.
        tvTitle.setBackgroundColor(Color.argb(180, 0, 0, 0));
        LayoutParams pTitle = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        pTitle.gravity = Gravity.LEFT | Gravity.TOP;
        pTitle.leftMargin = 20;
        pTitle.topMargin = 20;
        tvTitle.setLayoutParams(pTitle);
        tvTitle.setVisibility(GONE);
        addView(tvTitle);
    }

    public void setTitle(String title) {
        // title must be non-null; an empty string hides the label instead of showing an empty box.
        if(!title.isEmpty()){
            tvTitle.setText(title);
            tvTitle.setVisibility(VISIBLE);
        }else{
            tvTitle.setVisibility(GONE);
        }
    }

    public abstract void stop();

    public abstract void fix(int videoWidth, int videoHeight);

    public abstract boolean isMute();

    public abstract void setMute(boolean mute);

    public abstract boolean isUseControl();

    public abstract void setUseControl(boolean useControl);

    /**
     * VideoItemView compares this against player model constants to decide whether control is
     * turned off when the view is removed.
     */
    private int viewModel = 0;

    private int angle = 0;

    public void setViewModel(int viewModel) {
        this.viewModel = viewModel;
    }

    public int getViewModel() {
        return viewModel;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }
}
