/*
 * Builds a music playback screen in code on top of the shared video-view base. It shows a disc
 * with the cover art at its centre, a needle image, a watermark at the top right, a lyric line
 * near the bottom and the base title restyled larger. Every size is a design value for a 1920x1080
 * screen multiplied by one scale factor, so the proportions hold on other displays. The cover
 * spins from construction onward. setAudioBg swaps in decoded artwork cut to a circle, and
 * setTvContent shows lyric text.
 */
package ixvatra.plugin.dlna.yr.ariplay.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dradelor.sdk.plugin.R;

public class AudioVideoView extends ExVideoView {


    /**
     * Lyric line near the bottom of the screen, filled and shown by setTvContent.
     */
    private final TextView tvContent;
    private final ImageView bgAudio;

    private final Context mContext;
    /**
     * Rotates bgAudio; it is created in the constructor, and startRotate rebuilds it if it is
     * null.
     */
    private ObjectAnimator rotateAnimator;

    /**
     * The smaller of the width and height ratios to 1920x1080, so the scaled layout fits both
     * axes; e.g. 1280x720 gives 0.667 and 2560x1080 gives 1.0.
     */
    private final float scale;

    public AudioVideoView(Context context) {
        super(context);
        this.mContext = context;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Real metrics include the system bar areas, matching the real display size the activity
        // uses.
        wm.getDefaultDisplay().getRealMetrics(dm);
        float screenW = dm.widthPixels;
        float screenH = dm.heightPixels;

        float baseWidth = 1920f;
        float baseHeight = 1080f;
        float scaleW = screenW / baseWidth;
        float scaleH = screenH / baseHeight;
        scale = Math.min(scaleW, scaleH);

        RelativeLayout rootLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        rootLayout.setLayoutParams(rootLayoutParams);
        // 唱片容器
        RelativeLayout rlCD = new RelativeLayout(context);
        // The disc container is 668 px at 1920x1080 and scales with its children.
        RelativeLayout.LayoutParams rlCDRlParams = new RelativeLayout.LayoutParams(
                (int) (668 * scale), // 宽度
                (int) (668 * scale)  // 高度
        );
        rlCDRlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlCD.setLayoutParams(rlCDRlParams);


        // 背景图片
        ImageView bg = new ImageView(context);
        bg.setId(View.generateViewId());
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP); // 设置缩放 centerCrop -> CENTER_CROP
        bg.setImageResource(R.mipmap.xy_cd_bg);

        // Disc art of 600 px inside the 668 px container leaves 34 px on each side at scale 1.
        RelativeLayout.LayoutParams bgRlParams = new RelativeLayout.LayoutParams(
                (int) (600 * scale),
                (int) (600 * scale)
        );
        bgRlParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        rlCD.addView(bg, bgRlParams);

        // 显示封面图片
        bgAudio = new ImageView(context);
        bgAudio.setId(View.generateViewId());
        bgAudio.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The 394 px cover is centred over the disc art and is the view that rotates.
        RelativeLayout.LayoutParams bgAudioRlParams = new RelativeLayout.LayoutParams(
                (int) (394 * scale),
                (int) (394 * scale)
        );
        bgAudioRlParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        rlCD.addView(bgAudio, bgAudioRlParams);

        //----
        ImageView musicLever = new ImageView(context);
        musicLever.setId(View.generateViewId());
        musicLever.setScaleType(ImageView.ScaleType.FIT_CENTER);
        musicLever.setImageResource(R.mipmap.xy_cd_pointer);

        RelativeLayout.LayoutParams rlMusicParams = new RelativeLayout.LayoutParams(
                (int) (200 * scale), // 宽度
                (int) (301 * scale)  // 高度
        );
        // The needle hugs the container's right edge, and because it is added last it draws over
        // the disc and the cover.
        rlMusicParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlMusicParams.rightMargin = (int) (20 * scale);

        rlCD.addView(musicLever, rlMusicParams);

        //----歌词
        tvContent = new TextView(context);
        // 32 design px times the scale, converted to sp because setTextSize takes sp; see pxToSp.
        tvContent.setTextSize(pxToSp(context, 32 * scale)); // 字号
        tvContent.setTypeface(tvContent.getTypeface(), Typeface.BOLD); // 加粗
        tvContent.setTextColor(Color.WHITE);
        tvContent.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams rlLyricsContentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, // 宽度
                RelativeLayout.LayoutParams.WRAP_CONTENT // 高度
        );
        rlLyricsContentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The bottom margin is 8% of the real screen height, e.g. 86 px on a 1080 px screen, not a
        // scaled design value.
        rlLyricsContentParams.bottomMargin = (int) (screenH * 0.08f);

        rootLayout.addView(tvContent, rlLyricsContentParams);

        // 右上角图标
        ImageView tagMark = new ImageView(context);
        tagMark.setId(View.generateViewId());
        tagMark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tagMark.setImageResource(R.mipmap.xy_watermark);

        RelativeLayout.LayoutParams tagMarkParams = new RelativeLayout.LayoutParams(
                (int) (120  * scale), // 宽度
                RelativeLayout.LayoutParams.WRAP_CONTENT // 高度
        );
        tagMarkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tagMarkParams.rightMargin = (int) (30  * scale);
        tagMarkParams.topMargin = (int) (30  * scale);

        rootLayout.addView(tagMark, tagMarkParams);

        // The disc container is added after the lyric line and the watermark, so it draws above
        // them where they overlap.
        rootLayout.addView(rlCD);
        // The root layout is added after the base class's title, so it draws over the title.
        addView(rootLayout);

        // 名称
        tvTitle.setTextSize(pxToSp(context, 32 * scale)); // 字号
        tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD); // 加粗
        tvTitle.setTextColor(Color.WHITE);

        LayoutParams pTitle = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        pTitle.gravity = Gravity.LEFT | Gravity.TOP;
        pTitle.leftMargin = (int) (30 * scale);
        pTitle.topMargin = (int) (30 * scale);
        tvTitle.setLayoutParams(pTitle);

        // Rotation starts right away at construction.
        initAnimator();
    }

    @Override
    public void fix(int width, int height) {

    }

    public void setTvContent(String data) {
        this.tvContent.setVisibility(VISIBLE);
        this.tvContent.setText(data);
    }

    /**
     * Decodes the first count bytes; if they do not decode to an image, the bundled default cover
     * is used, so a failed decode still shows a cover. The background colour is set in both cases.
     */
    public void setAudioBg(byte[] byteBuffer, int count) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteBuffer, 0, count);
        setBackgroundColor(mContext.getResources().getColor(R.color.audio_bg));
        if (bitmap == null) {
            Bitmap defaultCover = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.album_default_cover);
            bgAudio.setImageBitmap(getCircularBitmap(defaultCover));
        } else {
            bgAudio.setImageBitmap(getCircularBitmap(bitmap));
        }
    }

    @Override
    public void stop() {

    }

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

    }

    private void initAnimator() {
        rotateAnimator = ObjectAnimator.ofFloat(bgAudio, "rotation", 0f, 360f);
        // One turn every 10 s at constant speed, repeating until cancelled.
        rotateAnimator.setDuration(10000); // 旋转一圈的时间
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        startRotate();
    }

    public void startRotate() {
        if (rotateAnimator == null) {
            initAnimator();
        }
        // Starts an animator that was never started or was cancelled, from 0 degrees; resumes a
        // paused one from where it stopped; leaves a running one alone.
        if (!rotateAnimator.isStarted()) {
            rotateAnimator.start();
        } else if (rotateAnimator.isPaused()) {
            rotateAnimator.resume();
        }
    }

    public void stopRotate() {
        if (rotateAnimator != null) {
            // After cancel the animator is no longer started, so the next startRotate begins again
            // from the start; resetting rotation turns the cover back upright.
            rotateAnimator.cancel();
            bgAudio.setRotation(0f);
        }
    }

    private Bitmap getCircularBitmap(Bitmap bitmap) {
        // The whole source image is scaled into a square whose side is its shorter edge, not
        // cropped, so a 300x200 image becomes 200x200 and is squeezed horizontally.
        int diameter = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, diameter, diameter);
        final RectF rectF = new RectF(rect);
        final float roundPx = diameter / 2f;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.BLACK);
        // The black circle is the mask: with SRC_IN the bitmap drawn next keeps only the pixels
        // inside the circle, leaving the corners transparent.
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);

        return output;
    }

    private float pxToSp(Context context, float pxValue) {
        // scaledDensity includes the user's font scale, so dividing gives the sp that renders at
        // the given px; e.g. 32 px at scaledDensity 2 gives 16 sp.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return pxValue / fontScale;
    }
}
