/*
 * Hosts a mirrored video stream inside a black full-screen frame, with overlays drawn above it: a
 * brand logo that fades after a delay, a decoder and stream info line, Wi-Fi signal bars, and a
 * timed warning banner. A single SurfaceView or TextureView is chosen once through setRenderView,
 * together with the VideoPlayer that draws into its Surface. resetViewSize sizes that render view
 * per source model from the last source size and the window size, and fix or the AirPlay rotation
 * calls re-run it. Setters store overlay strings and resolution in fields, then rebuild the
 * overlay through updateOverlayInfoText, so call order between them does not matter.
 */
package ixvatra.plugin.dlna.yr.ariplay.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ex.media.ExPlayer;

import dradelor.sdk.plugin.R;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;
import ixvatra.plugin.dlna.yr.ariplay.view.player.VideoPlayer;
import ixvatra.plugin.dlna.yr.utils.SystemUtils;

/**
 * Render view, player and overlays are built and changed from the view's own thread; posted
 * runnables and animations also run there.
 */
public class MirrorVideoView extends ExVideoView {
    /**
     * Values accepted by setRenderView; any other value creates neither a player nor a render
     * view.
     */
    public static final int RENDER_SURFACE = 0;
    public static final int RENDER_TEXTURE = 1;
    private static final String ROTATE_DEBUG_TAG = "AIRPLAY_ROTATE_DEBUG";
    /**
     * The logo stays fully visible for this delay after construction, then fades over
     * BRAND_LOGO_FADE_DURATION_MS.
     */
    private static final long BRAND_LOGO_HIDE_DELAY_MS = 5_000L;
    private static final long BRAND_LOGO_FADE_DURATION_MS = 500L;
    private static final long WARNING_MESSAGE_FADE_DURATION_MS = 300L;

    /**
     * Notified from the render view's surface callbacks, after the new Surface has already been
     * handed to the player.
     */
    public interface RenderCallback {
        void onSurfaceCreated(MirrorVideoView player);

        void onSurfaceChanged(MirrorVideoView player, int width, int height);

        void onSurfaceDestroyed(MirrorVideoView player);
    }

    /**
     * Null until setRenderView; most layout and rotation methods return early or skip work while
     * it is null.
     */
    public View mRenderView;
    /**
     * Current drawing surface: set when the render view's surface appears, cleared when it is
     * destroyed.
     */
    private Surface surface;
    private VideoPlayer player;
    private Context mContext;
    private RenderCallback callback;

    /**
     * Window size override set by fix; zero means resetViewSize falls back to this view's own
     * width or height.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Last source size passed to resetViewSize, reused by fix; the defaults act as the source size
     * before any call.
     */
    private int mSurfaceWidth = 1080;
    private int mSurfaceHeight = 1920;

    private LinearLayout brandLogoContainer;
    private WifiSignalView wifiSignalView;
    private LinearLayout decoderInfoContainer;
    private TextView decoderInfoView;
    private TextView wifiInfoView;
    private LinearLayout wifiInfoContainer;
    /**
     * Master switch for the decoder and Wi-Fi overlays; the strings are kept and the text rebuilt
     * even while it is false.
     */
    private boolean decoderInfoOverlayVisible = false;
    private String overlayDecoderName = "";
    private String overlayFpsInfo = "";
    private String overlayWifiBandInfo = "";
    /**
     * Stream resolution for the overlay text; only counts as known when both values are above
     * zero.
     */
    private int videoResolutionW = 0;
    private int videoResolutionH = 0;
    /**
     * Last layout size given to the render view by resetViewSize.
     */
    private int currentVideoWidth = 0;
    private int currentVideoHeight = 0;
    /**
     * Rotation actually applied to the render view, kept in 0..359 by normalizeRotation.
     */
    private int displayRotationDegrees = 0;
    /**
     * Requested AirPlay rotation; only applied to a TextureView, because
     * supportsAirPlayDisplayRotation checks for one.
     */
    private int airPlayDisplayRotationAngle = 0;
    /**
     * When true, AirPlay layout uses the source size as-is instead of fitting it to the window.
     */
    private boolean airPlayUseOriginalResolution = false;
    private boolean syncVideoRenderToPts = false;
    private boolean enableAudioVideoHardResync = false;
    private TextView warningMessageView;
    /**
     * Posted on the warning view by showWarningMessage and removed before each repost, so only the
     * latest message's timer fires.
     */
    private final Runnable hideWarningRunnable = () -> {
        if (warningMessageView != null) {
            hideWarningMessageWithFade();
        }
    };

    /**
     * Fades the logo to transparent, then sets it GONE in the end action so it no longer takes
     * part in layout.
     */
    private final Runnable hideBrandLogoRunnable = () -> {
        if (brandLogoContainer != null && brandLogoContainer.getVisibility() == View.VISIBLE) {
            brandLogoContainer.animate()
                .alpha(0f)
                .setDuration(BRAND_LOGO_FADE_DURATION_MS)
                .withEndAction(() -> {
                    if (brandLogoContainer != null) {
                        brandLogoContainer.setVisibility(View.GONE);
                    }
                })
                .start();
        }
    };

    public MirrorVideoView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Stores the normalized angle but rotates the render view by the raw angle; without a render
     * view only the stored value changes, which still affects the resolution text.
     */
    public void rote(int angle) {
        displayRotationDegrees = normalizeRotation(angle);
        if (mRenderView != null) {
            mRenderView.setRotation(angle);
            PluginLogger.i(ROTATE_DEBUG_TAG, "rote, angle=" + angle
                + ", normalized=" + displayRotationDegrees
                + ", viewModel=" + getViewModel()
                + ", renderClass=" + mRenderView.getClass().getSimpleName()
                + ", renderSize=" + mRenderView.getWidth() + "x" + mRenderView.getHeight());
        }
    }

    /**
     * For example, -90 becomes 270 and 450 becomes 90.
     */
    public void setAirPlayDisplayRotationAngle(int angle) {
        airPlayDisplayRotationAngle = normalizeRotation(angle);
    }

    public int getAirPlayDisplayRotationAngle() {
        return airPlayDisplayRotationAngle;
    }

    /**
     * Only a TextureView is accepted here, so a SurfaceView always ends up with rotation 0 in the
     * AirPlay path.
     */
    public boolean supportsAirPlayDisplayRotation() {
        return mRenderView instanceof TextureView;
    }

    /**
     * The overlay is rebuilt after rotating because the AirPlay resolution text swaps width and
     * height on quarter turns.
     */
    public void applyAirPlayDisplayRotation() {
        rote(supportsAirPlayDisplayRotation() ? airPlayDisplayRotationAngle : 0);
        updateOverlayInfoText();
    }

    /**
     * Rotates first so that resetViewSize sees the new quarter-turn state when it swaps content
     * dimensions.
     */
    public void applyAirPlayDisplayRotation(int angle) {
        setAirPlayDisplayRotationAngle(angle);
        applyAirPlayDisplayRotation();
        // Takes the stream resolution when it is known, otherwise the last surface size (1080x1920
        // before any layout).
        int sourceW = hasVideoResolution() ? videoResolutionW : mSurfaceWidth;
        int sourceH = hasVideoResolution() ? videoResolutionH : mSurfaceHeight;
        PluginLogger.i(ROTATE_DEBUG_TAG, "applyAirPlayDisplayRotation reset from source"
            + ", angle=" + airPlayDisplayRotationAngle
            + ", sps=" + (hasVideoResolution() ? videoResolutionW + "x" + videoResolutionH : "none")
            + ", fallbackSurface=" + mSurfaceWidth + "x" + mSurfaceHeight
            + ", resetSource=" + sourceW + "x" + sourceH);
        resetViewSize(sourceW, sourceH);
    }

    public void setAirPlayUseOriginalResolution(boolean useOriginalResolution) {
        airPlayUseOriginalResolution = useOriginalResolution;
    }

    public boolean isAirPlayUseOriginalResolution() {
        return airPlayUseOriginalResolution;
    }

    /**
     * The overlays are added in this order, and setRenderView later inserts the render view at
     * index 0, so every overlay draws above the video.
     */
    private void initView(Context context) {
        mContext = context;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        setLayoutParams(params);
        setBackgroundColor(Color.BLACK);
        initDecoderInfoView(context);
        initWifiInfoView(context);
        initWarningMessageView(context);
        initBrandLogoView(context);
    }

    /**
     * Builds an icon and a wordmark side by side in the top-start corner and starts the hide timer
     * right away.
     */
    private void initBrandLogoView(Context context) {
        brandLogoContainer = new LinearLayout(context);
        brandLogoContainer.setOrientation(LinearLayout.HORIZONTAL);
        brandLogoContainer.setGravity(Gravity.CENTER_VERTICAL);
        brandLogoContainer.setAlpha(1f);

        ImageView appIconView = new ImageView(context);
        appIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        appIconView.setImageResource(R.drawable.ic_ixvatra);
        LinearLayout.LayoutParams appIconLp = new LinearLayout.LayoutParams(
            dp(20),
            dp(20)
        );
        brandLogoContainer.addView(appIconView, appIconLp);

        ImageView logoTextView = new ImageView(context);
        logoTextView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoTextView.setImageResource(R.drawable.ic_player_cast_logo);
        LinearLayout.LayoutParams logoTextLp = new LinearLayout.LayoutParams(
            dp(73),
            dp(18)
        );
        logoTextLp.leftMargin = dp(8);
        brandLogoContainer.addView(logoTextView, logoTextLp);

        FrameLayout.LayoutParams containerLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        containerLp.gravity = Gravity.START | Gravity.TOP;
        containerLp.leftMargin = dp(12);
        containerLp.topMargin = dp(12);
        brandLogoContainer.setLayoutParams(containerLp);
        brandLogoContainer.setVisibility(View.VISIBLE);
        addView(brandLogoContainer);

        // Removing before posting keeps a single pending hide even if this code runs again.
        brandLogoContainer.removeCallbacks(hideBrandLogoRunnable);
        brandLogoContainer.postDelayed(hideBrandLogoRunnable, BRAND_LOGO_HIDE_DELAY_MS);
    }

    /**
     * Starts GONE; updateOverlayInfoText decides visibility from decoderInfoOverlayVisible and
     * whether any text was built.
     */
    private void initDecoderInfoView(Context context) {
        decoderInfoContainer = new LinearLayout(context);
        decoderInfoContainer.setOrientation(LinearLayout.HORIZONTAL);
        decoderInfoContainer.setGravity(Gravity.CENTER_VERTICAL);
        decoderInfoContainer.setBackgroundColor(0x88000000);
        int padH = dp(8);
        int padV = dp(4);
        decoderInfoContainer.setPadding(padH, padV, padH, padV);

        decoderInfoView = new TextView(context);
        // Uses a small, half-transparent white text on a semi-transparent black strip in the
        // bottom-end corner.
        decoderInfoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f);
        decoderInfoView.setTextColor(0x80FFFFFF);
        decoderInfoView.setSingleLine(true);
        decoderInfoView.setGravity(Gravity.CENTER_VERTICAL);
        decoderInfoContainer.addView(decoderInfoView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        decoderInfoContainer.setLayoutParams(lp);
        decoderInfoContainer.setVisibility(View.GONE);
        addView(decoderInfoContainer);
    }

    /**
     * The text view in this container is always cleared and hidden by updateOverlayInfoText, so in
     * practice only the signal bars show here.
     */
    private void initWifiInfoView(Context context) {
        wifiInfoContainer = new LinearLayout(context);
        wifiInfoContainer.setOrientation(LinearLayout.HORIZONTAL);
        wifiInfoContainer.setGravity(Gravity.CENTER_VERTICAL);
        wifiInfoContainer.setBackgroundColor(0x88000000);
        int padH = dp(8);
        int padV = dp(4);
        wifiInfoContainer.setPadding(padH, padV, padH, padV);

        wifiInfoView = new TextView(context);
        wifiInfoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        wifiInfoView.setTextColor(Color.WHITE);
        wifiInfoView.setSingleLine(true);
        wifiInfoView.setGravity(Gravity.CENTER_VERTICAL);
        wifiInfoView.setVisibility(View.GONE);
        wifiInfoContainer.addView(wifiInfoView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Sized 18x12 dp; the bar geometry in WifiSignalView.onDraw scales with this box.
        wifiSignalView = new WifiSignalView(context);
        LinearLayout.LayoutParams signalLp = new LinearLayout.LayoutParams(
            dp(18),
            dp(12)
        );
        signalLp.leftMargin = dp(4);
        wifiInfoContainer.addView(wifiSignalView, signalLp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.END | Gravity.TOP;
        lp.rightMargin = dp(12);
        lp.topMargin = dp(12);
        wifiInfoContainer.setLayoutParams(lp);
        wifiInfoContainer.setVisibility(View.GONE);
        addView(wifiInfoContainer);
    }

    /**
     * Creates a banner in the bottom-start corner with a two-colour diagonal gradient, hidden
     * until showWarningMessage.
     */
    private void initWarningMessageView(Context context) {
        warningMessageView = new TextView(context);
        warningMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        warningMessageView.setTextColor(Color.WHITE);
        GradientDrawable backgroundDrawable = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[]{0xFFEB5418, 0xFFF4A51E}
        );
        float radius = dp(24);
        // Eight values are x/y radius pairs for top-left, top-right, bottom-right and bottom-left,
        // so only the top-left and bottom-right corners are rounded.
        backgroundDrawable.setCornerRadii(new float[]{
            radius, radius, 0f, 0f,
            radius, radius, 0f, 0f
        });
        warningMessageView.setBackgroundDrawable(backgroundDrawable);
        int padH = dp(20);
        int padV = dp(12);
        warningMessageView.setPadding(padH, padV, padH, padV);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.START | Gravity.BOTTOM;
        lp.leftMargin = 0;
        lp.bottomMargin = 0;
        warningMessageView.setLayoutParams(lp);
        warningMessageView.setVisibility(View.GONE);
        addView(warningMessageView);
    }

    /**
     * Converts dp to pixels and truncates; at density 1.5, dp(8) gives 12 and dp(73) gives 109.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Null becomes empty; the fps and Wi-Fi strings are left as they were.
     */
    public void setDecoderInfo(String decoderName) {
        overlayDecoderName = decoderName == null ? "" : decoderName;
        updateOverlayInfoText();
    }

    public void setDecoderAndFpsInfo(String decoderName, String fpsInfo) {
        overlayDecoderName = decoderName == null ? "" : decoderName;
        overlayFpsInfo = fpsInfo == null ? "" : fpsInfo;
        updateOverlayInfoText();
    }

    public void setWifiBandInfo(String wifiBandInfo) {
        overlayWifiBandInfo = wifiBandInfo == null ? "" : wifiBandInfo;
        updateOverlayInfoText();
    }

    /**
     * Combines the decoder name, fps, resolution and Wi-Fi band into one line separated by a
     * full-width bar. For example, "HW", "30fps", 1920x1080 and "5G 80%" give
     * "HW｜30fps｜1920x1080｜5G" with signal level 3.
     */
    private void updateOverlayInfoText() {
        if (decoderInfoView == null || decoderInfoContainer == null) {
            return;
        }
        // When there is nothing to show, both overlays are hidden and the signal bars keep their
        // previous level.
        if (TextUtils.isEmpty(overlayDecoderName)
            && TextUtils.isEmpty(overlayFpsInfo)
            && TextUtils.isEmpty(overlayWifiBandInfo)
            && !hasVideoResolution()) {
            decoderInfoContainer.setVisibility(View.GONE);
            if (wifiInfoContainer != null) {
                wifiInfoContainer.setVisibility(View.GONE);
            }
            return;
        }
        // Splits the band label from the strength percentage; only the label goes into the text
        // line, and the percentage drives the bars.
        WifiOverlayInfo wifiOverlayInfo = parseWifiOverlayInfo(overlayWifiBandInfo);
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(overlayDecoderName)) {
            builder.append(overlayDecoderName);
        }
        if (!TextUtils.isEmpty(overlayFpsInfo)) {
            if (builder.length() > 0) {
                builder.append("｜");
            }
            builder.append(overlayFpsInfo);
        }
        if (hasVideoResolution()) {
            if (builder.length() > 0) {
                builder.append("｜");
            }
            builder.append(getDisplayVideoResolutionText());
        }
        if (!TextUtils.isEmpty(wifiOverlayInfo.text)) {
            if (builder.length() > 0) {
                builder.append("｜");
            }
            builder.append(wifiOverlayInfo.text);
        }
        decoderInfoView.setText(builder.toString());
        // An empty line never shows, even when the overlay switch is on.
        decoderInfoContainer.setVisibility(decoderInfoOverlayVisible && builder.length() > 0
            ? View.VISIBLE
            : View.GONE);
        // The Wi-Fi container appears only for a parsed strength, so a band string without a
        // number shows only as text in the decoder line.
        if (wifiInfoView != null && wifiInfoContainer != null) {
            wifiInfoView.setText("");
            wifiInfoView.setVisibility(View.GONE);
            wifiInfoContainer.setVisibility(decoderInfoOverlayVisible && wifiOverlayInfo.signalLevel > 0
                ? View.VISIBLE
                : View.GONE);
        }
        if (wifiSignalView != null) {
            wifiSignalView.setSignalLevel(wifiOverlayInfo.signalLevel);
        }
    }

    public void setDecoderInfoOverlayVisible(boolean visible) {
        decoderInfoOverlayVisible = visible;
        updateOverlayInfoText();
    }

    /**
     * Expects "label value", for example "5G 65%": the text becomes "5G", 65 is below 70, so the
     * level becomes 2.
     */
    private WifiOverlayInfo parseWifiOverlayInfo(String wifiInfo) {
        WifiOverlayInfo wifiOverlayInfo = new WifiOverlayInfo();
        if (TextUtils.isEmpty(wifiInfo)) {
            return wifiOverlayInfo;
        }
        String raw = wifiInfo.trim();
        // No space, or a leading space that trim has removed, keeps the whole string as text with
        // level 0.
        int spaceIndex = raw.indexOf(' ');
        if (spaceIndex <= 0) {
            wifiOverlayInfo.text = raw;
            wifiOverlayInfo.signalLevel = 0;
            return wifiOverlayInfo;
        }

        wifiOverlayInfo.text = raw.substring(0, spaceIndex);
        // Everything after the first space, with all percent signs removed, must parse as an
        // integer.
        String valueText = raw.substring(spaceIndex + 1).replace("%", "").trim();
        try {
            int value = Integer.parseInt(valueText);
            // Below 40 gives one bar, 40 to 69 gives two, and 70 or more (including values over
            // 100) gives three.
            if (value < 40) {
                wifiOverlayInfo.signalLevel = 1;
            } else if (value < 70) {
                wifiOverlayInfo.signalLevel = 2;
            } else {
                wifiOverlayInfo.signalLevel = 3;
            }
        } catch (Throwable ignore) {
            wifiOverlayInfo.signalLevel = 0;
        }
        return wifiOverlayInfo;
    }

    /**
     * A null or blank message hides any current banner with a fade instead of showing an empty
     * one.
     */
    public void showWarningMessage(String message, long durationMs) {
        if (warningMessageView == null) {
            return;
        }
        String content = message == null ? "" : message.trim();
        if (content.isEmpty()) {
            warningMessageView.removeCallbacks(hideWarningRunnable);
            hideWarningMessageWithFade();
            return;
        }
        // Cancels a running fade and restores alpha; otherwise the old fade's end action could set
        // the new message GONE.
        warningMessageView.animate().cancel();
        warningMessageView.setAlpha(1f);
        warningMessageView.setText(content);
        warningMessageView.setVisibility(View.VISIBLE);
        warningMessageView.removeCallbacks(hideWarningRunnable);
        // A negative duration is clamped to 0, so the banner starts to hide on the next loop pass.
        warningMessageView.postDelayed(hideWarningRunnable, Math.max(0L, durationMs));
    }

    /**
     * Does nothing unless the banner is VISIBLE, so a second call during or after a fade adds no
     * new animation.
     */
    private void hideWarningMessageWithFade() {
        if (warningMessageView == null || warningMessageView.getVisibility() != View.VISIBLE) {
            return;
        }
        warningMessageView.animate()
            .alpha(0f)
            .setDuration(WARNING_MESSAGE_FADE_DURATION_MS)
            .withEndAction(() -> {
                if (warningMessageView != null) {
                    warningMessageView.setVisibility(View.GONE);
                }
            })
            .start();
    }

    /**
     * Passing 0 for either side makes the resolution count as unknown and drops it from the
     * overlay.
     */
    public void setVideoResolution(int width, int height) {
        videoResolutionW = width;
        videoResolutionH = height;
        updateOverlayInfoText();
    }

    private boolean hasVideoResolution() {
        return videoResolutionW > 0 && videoResolutionH > 0;
    }

    /**
     * In AirPlay mode with a 90 or 270 degree display rotation, 1920x1080 is shown as "1080x1920"
     * to match the rotated picture.
     */
    private String getDisplayVideoResolutionText() {
        if (getViewModel() == ExPlayer.MODEL_TYPE_AIRPLAY && isDisplayQuarterTurn()) {
            return videoResolutionH + "x" + videoResolutionW;
        }
        return videoResolutionW + "x" + videoResolutionH;
    }

    /**
     * Result of parseWifiOverlayInfo: an empty text and level 0 mean there is nothing to show.
     */
    private static class WifiOverlayInfo {
        String text = "";
        int signalLevel = 0;
    }

    /**
     * Draws three rising bars; the first signalLevel bars are coloured by the overall level and
     * the rest stay white.
     */
    private static class WifiSignalView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int signalLevel = 0;

        WifiSignalView(Context context) {
            super(context);
        }

        /**
         * Clamps to 0..3, and level 0 hides the view so it takes no space in the container.
         */
        void setSignalLevel(int signalLevel) {
            this.signalLevel = Math.max(0, Math.min(3, signalLevel));
            setVisibility(this.signalLevel > 0 ? View.VISIBLE : View.GONE);
            invalidate();
        }

        /**
         * Bars are right-aligned. For example, width 36 and height 24 give barWidth 7, gap 3,
         * startX 9, and heights 8, 16 and 24.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0 || signalLevel <= 0) {
                return;
            }

            int barWidth = Math.max(2, width / 5);
            int gap = Math.max(1, barWidth / 2);
            // The three bars and two gaps are measured from the right edge; a narrow view can make
            // startX negative and clip the left bar.
            int startX = width - (barWidth * 3 + gap * 2);
            paint.setAlpha(0xFF);
            for (int i = 0; i < 3; i++) {
                // The height is at least 2 pixels so the shortest bar stays visible on a very
                // small view.
                int barHeight = Math.max(2, height * (i + 1) / 3);
                int left = startX + i * (barWidth + gap);
                int top = height - barHeight;
                paint.setColor(0xFFFFFFFF);
                canvas.drawRect(left, top, left + barWidth, height, paint);
                // Each filled bar is drawn over its white base in the colour for the whole level,
                // not per bar.
                if (i < signalLevel) {
                    paint.setColor(getSignalColor(signalLevel));
                    canvas.drawRect(left, top, left + barWidth, height, paint);
                }
            }
        }

        /**
         * Level 1 and below gives the first colour, level 2 the second, and anything higher the
         * third.
         */
        private int getSignalColor(int signalLevel) {
            if (signalLevel <= 1) {
                return 0xFFFF3B30;
            }
            if (signalLevel == 2) {
                return 0xFFFFCC00;
            }
            return 0xFF34C759;
        }
    }

    /**
     * Null before setRenderView and again after stop.
     */
    public VideoPlayer getVideoPlayer() {
        return player;
    }

    /**
     * The flag is stored so that a player created later by setRenderView starts with it; a live
     * player is also updated now.
     */
    public void setSyncVideoRenderToPts(boolean enable) {
        syncVideoRenderToPts = enable;
        if (player != null) {
            player.setSyncVideoRenderToPts(enable);
        }
    }

    public void setEnableAudioVideoHardResync(boolean enable) {
        enableAudioVideoHardResync = enable;
        if (player != null) {
            player.setEnableAudioVideoHardResync(enable);
        }
    }

    /**
     * Normalizes again, so the check holds for any stored value.
     */
    private boolean isDisplayQuarterTurn() {
        int normalized = normalizeRotation(displayRotationDegrees);
        return normalized == 90 || normalized == 270;
    }

    /**
     * Java's % keeps the sign of the dividend, so negative results are shifted up by 360; for
     * example, -450 % 360 is -90, which gives 270.
     */
    private int normalizeRotation(int degrees) {
        int value = degrees % 360;
        if (value < 0) {
            value += 360;
        }
        return value;
    }

    /**
     * Runs only once: later calls return while a render view exists, even after stop has cleared
     * the player.
     */
    public void setRenderView(int type) {
        if (mRenderView != null) {
            return;
        }

        if (type == RENDER_SURFACE) {
            player = new VideoPlayer();
            mRenderView = createSurfaceView();
        } else if (type == RENDER_TEXTURE) {
            player = new VideoPlayer();
            mRenderView = createTextureView();
        }
        // Applies settings made before the player existed.
        if (player != null) {
            player.setSyncVideoRenderToPts(syncVideoRenderToPts);
            player.setEnableAudioVideoHardResync(enableAudioVideoHardResync);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        mRenderView.setLayoutParams(lp);
        // Index 0 places the video below the overlays already added by initView.
        addView(mRenderView, 0);
        PluginLogger.i(ROTATE_DEBUG_TAG, "setRenderView, type=" + type
            + ", renderClass=" + mRenderView.getClass().getSimpleName());
    }

    /**
     * Stores width and height as the new source size, then computes a centered layout size for the
     * render view by source model and records it in currentVideoWidth and currentVideoHeight.
     */
    public void resetViewSize(int width, int height) {
        if (mRenderView == null) {
            return;
        }
        int[] windowSize = new int[]{0, 0};
        // Prefers the size from fix, otherwise this view's measured size, which is 0 before the
        // first layout pass.
        windowSize[0] = mVideoWidth == 0 ? getWidth() : mVideoWidth;
        windowSize[1] = mVideoHeight == 0 ? getHeight() : mVideoHeight;

        PluginLogger.d("fix", getViewModel() + " resetViewSize windowSize[0] " + windowSize[0] + " windowSize[1] " + windowSize[1]);

        FrameLayout.LayoutParams lp;
        // Saved before any branch, so fix and the AirPlay rotation can re-run the layout with the
        // same source.
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        int[] layoutSize;

        String modeDesc = "";
        // These Android-side models pass the rotation from getAngle into SystemUtils instead of
        // swapping dimensions here.
        if (getViewModel() == ExPlayer.MODEL_TYPE_USB_ANDROID || getViewModel() == ExPlayer.MODEL_TYPE_MIRACAST || getViewModel() == ExPlayer.MODEL_TYPE_RTSP) {
            layoutSize = SystemUtils.setAndroidUIViewContentMode(windowSize, width, height, getAngle());
            lp = new FrameLayout.LayoutParams(layoutSize[0], layoutSize[1]);
            modeDesc = "androidMode display=" + layoutSize[0] + "x" + layoutSize[1];
        } else if (getViewModel() == ExPlayer.MODEL_TYPE_USB_IOS) {
            // A quarter turn from getAngle swaps the source dimensions before fitting them to the
            // window.
            boolean quarterTurn = getAngle() == 90 || getAngle() == 270;
            int contentW = quarterTurn ? height : width;
            int contentH = quarterTurn ? width : height;
            layoutSize = SystemUtils.setUIViewContentMode(windowSize, contentW, contentH);
            lp = new FrameLayout.LayoutParams(layoutSize[0], layoutSize[1]);
            modeDesc = "ios mode quarterTurn=" + quarterTurn + ", content=" + contentW + "x" + contentH
                + ", display=" + layoutSize[0] + "x" + layoutSize[1];
        } else if (getViewModel() == ExPlayer.MODEL_TYPE_AIRPLAY) {
            // Uses this view's own display rotation. The content is swapped for a quarter turn,
            // and the result is swapped back because the view is rotated afterwards. With original
            // size, 1920x1080 at 90 degrees gives content 1080x1920 and layout 1920x1080.
            boolean quarterTurn = isDisplayQuarterTurn();
            int contentW = quarterTurn ? height : width;
            int contentH = quarterTurn ? width : height;
            int baseW;
            int baseH;
            // Original-size mode ignores the window size, so the layout can be larger than this
            // view.
            if (airPlayUseOriginalResolution) {
                baseW = contentW;
                baseH = contentH;
            } else {
                layoutSize = SystemUtils.setUIViewContentMode(windowSize, contentW, contentH);
                baseW = layoutSize[0];
                baseH = layoutSize[1];
            }
            int finalWidth = quarterTurn ? baseH : baseW;
            int finalHeight = quarterTurn ? baseW : baseH;
            lp = new FrameLayout.LayoutParams(finalWidth, finalHeight);
            modeDesc = "airplay-fit mode displayQuarterTurn=" + quarterTurn
                + ", content=" + contentW + "x" + contentH
                + ", base=" + baseW + "x" + baseH
                + ", originalSizeMode=" + airPlayUseOriginalResolution
                + ", finalLayout=" + finalWidth + "x" + finalHeight;
        } else {
            layoutSize = SystemUtils.setUIViewContentMode(windowSize, width, height);
            lp = new FrameLayout.LayoutParams(layoutSize[0], layoutSize[1]);
            modeDesc = "default mode display=" + layoutSize[0] + "x" + layoutSize[1];
        }

        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        mRenderView.setLayoutParams(lp);

        // Only for the PC Miracast model, and only on API 26 or higher where pointer capture
        // exists, and only while this view has focus.
        if (getViewModel() == ExPlayer.MODEL_TYPE_MIRACAST_PC && isFocused()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requestPointerCapture();
            }
        }

        PluginLogger.d("fix", getViewModel() + " resetViewSize " + lp.width + " X " + lp.height);
        PluginLogger.i(ROTATE_DEBUG_TAG, "resetViewSize, viewModel=" + getViewModel()
            + ", angle=" + getAngle()
            + ", inSize=" + width + "x" + height
            + ", window=" + windowSize[0] + "x" + windowSize[1]
            + ", layout=" + lp.width + "x" + lp.height
            + ", renderClass=" + mRenderView.getClass().getSimpleName()
            + ", " + modeDesc);
        // Records the applied layout, which may be an explicit pixel size or any value SystemUtils
        // returned.
        currentVideoWidth = lp.width;
        currentVideoHeight = lp.height;
    }

    /**
     * Stores the window size first so it also applies to a later setRenderView and resetViewSize,
     * then re-lays out with the last source size.
     */
    @Override
    public void fix(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        if (mRenderView == null) {
            return;
        }
        resetViewSize(mSurfaceWidth, mSurfaceHeight);
    }

    /**
     * The Surface belongs to the SurfaceHolder, so it is only dropped on destroy and not released
     * here.
     */
    private SurfaceView createSurfaceView() {
        SurfaceView surfaceView = new SurfaceView(mContext);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Surface surface = holder.getSurface();
                MirrorVideoView.this.surface = surface;
                // On API 30 and higher, the surface gets a 30 fps frame-rate hint with default
                // compatibility.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    surface.setFrameRate(30, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                }
                // After stop() there is no player; the surface is only kept.
                if (player != null) {
                    player.setSurface(MirrorVideoView.this.surface);
                }
                if (callback != null) {
                    callback.onSurfaceCreated(MirrorVideoView.this);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Only forwarded to the callback; it does not change the player or the layout.
                if (callback != null) {
                    callback.onSurfaceChanged(MirrorVideoView.this, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                PluginLogger.e("renderFrameToScreen", "surfaceDestroyed");
                // Cleared before the callback runs, so the callback sees the surface as gone.
                MirrorVideoView.this.surface = null;
                if (callback != null) {
                    callback.onSurfaceDestroyed(MirrorVideoView.this);
                }
            }
        });
        return surfaceView;
    }

    /**
     * Wraps the SurfaceTexture in a new Surface each time it becomes available, so a recreated
     * texture gets a fresh Surface passed to the player.
     */
    private TextureView createTextureView() {
        TextureView textureView = new TextureView(mContext);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                PluginLogger.e("fix", "onSurfaceTextureAvailable width::" + width + " height::" + height);
                // This Surface is created here and released in onSurfaceTextureDestroyed.
                MirrorVideoView.this.surface = new Surface(texture);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    surface.setFrameRate(30, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                }
                if (player != null) {
                    player.setSurface(MirrorVideoView.this.surface);
                }
                if (callback != null) {
                    callback.onSurfaceCreated(MirrorVideoView.this);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                if (callback != null) {
                    PluginLogger.e("fix", "onSurfaceTextureSizeChanged width::" + width + " height::" + height);
                    callback.onSurfaceChanged(MirrorVideoView.this, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // The reference is taken before it is cleared so the callback runs first and the
                // Surface is released after it.
                Surface built = MirrorVideoView.this.surface;
                MirrorVideoView.this.surface = null;
                if (callback != null) {
                    callback.onSurfaceDestroyed(MirrorVideoView.this);
                }
                // The Surface built in onSurfaceTextureAvailable is released with its texture.
                if (built != null) {
                    built.release();
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {

            }
        });
        return textureView;
    }

    /**
     * Stops and drops the player, and clears the decoder name and resolution; the fps and Wi-Fi
     * strings stay, so the overlay may still show them.
     */
    @Override
    public void stop() {
        if (player != null) {
            player.stop();
            player = null;
        }
        // Both calls rebuild the overlay, so it is rebuilt twice.
        setDecoderInfo("");
        setVideoResolution(0, 0);
    }

    /**
     * Cancels the pending hide timers and running fades, so no callback or end action runs on the
     * detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (brandLogoContainer != null) {
            brandLogoContainer.removeCallbacks(hideBrandLogoRunnable);
            brandLogoContainer.animate().cancel();
        }
        if (warningMessageView != null) {
            warningMessageView.removeCallbacks(hideWarningRunnable);
            warningMessageView.animate().cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Returns the mute flag held by ExVideoView; it is only stored here and not passed to the
     * player.
     */
    @Override
    public boolean isMute() {
        return mute;
    }

    @Override
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    @Override
    public boolean isUseControl() {
        return useControl;
    }

    @Override
    public void setUseControl(boolean useControl) {
        this.useControl = useControl;
    }
}
