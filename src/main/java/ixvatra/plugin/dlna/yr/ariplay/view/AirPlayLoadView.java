/*
 * Draws an amber arc that spins as a loading indicator by combining two motions. An AnimatorSet
 * repeatedly grows the arc's sweep, then shrinks it while moving its start angle a full turn.
 * Separately, onDraw rotates the canvas 5 degrees per frame and schedules the next frame 16 ms
 * later. start must be called for the sweep and start-angle cycle to run, and stop cancels it
 * without the end listener restarting it.
 */
package ixvatra.plugin.dlna.yr.ariplay.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class AirPlayLoadView extends View {

    private Paint paint;
    private RectF rectF;
    private float startAngle = 240.0f;
    private float sweepAngle = 30.0f;
    /**
     * Advanced only in onDraw and kept in 0..355 by the modulo, so the canvas spin runs even if
     * start is never called.
     */
    private float rotation = 0;
    private ValueAnimator rotateAnim;
    private AnimatorSet animatorSet;

    public AirPlayLoadView(Context context) {
        super(context);
        init();
    }

    public AirPlayLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AirPlayLoadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffa649); // 琥珀色
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(7);
        paint.setStrokeCap(Paint.Cap.ROUND);
        rectF = new RectF();
    }

    private AnimatorSet generateAnimator(){
        AnimatorSet animatorSet = new AnimatorSet();
        // Each phase lasts 800 ms, so one cycle of grow, then shrink and turn, takes 1600 ms.
        int duration = 800;

        // 第一部分：角度变化阶段 30f, 240.0f
        ValueAnimator anim1 = ValueAnimator.ofFloat(30, 240.0f);
        anim1.setDuration(duration);
        anim1.setInterpolator(new AccelerateInterpolator());
        anim1.addUpdateListener(animation -> {
            sweepAngle = (float) animation.getAnimatedValue();
            invalidate();
        });

        // 第二部分：扫过旋转阶段 240.0f, 30f

        ValueAnimator anim2 = ValueAnimator.ofFloat(240.0f, 30.0f);
        anim2.setDuration(duration);
        // No invalidate here, because anim3 runs at the same time and its listener triggers the
        // redraw.
        anim2.addUpdateListener(animation -> sweepAngle = (float) animation.getAnimatedValue());

        // 240.0f, 600.0f 从当前角度
        ValueAnimator anim3 = ValueAnimator.ofFloat(240.0f, 240.0f+360.0f);
        anim3.setDuration(duration);
        anim3.setInterpolator(new DecelerateInterpolator());
        anim3.addUpdateListener(animation -> {
            startAngle = (float) animation.getAnimatedValue();
            invalidate();
        });

        AnimatorSet animatorSet2 = new AnimatorSet();
        animatorSet2.playTogether(anim2, anim3);
        // 顺序播放
        animatorSet.playSequentially(anim1, animatorSet2);

        // Restarting from the end listener makes the loop endless; it checks the field rather than
        // this local set, so once stop has nulled the field the loop ends.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 递归，无限循环
                if(null != AirPlayLoadView.this.animatorSet) {
                    AirPlayLoadView.this.animatorSet.start();
                }
            }
        });

        return animatorSet;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The arc sits in the top-left square of side min(width, height); e.g. a 300x200 view
        // gives a 200 square and a rect of 20..180.
        int size = Math.min(width, height);

        int padding = 20;
        rectF.set(padding, padding,  size - padding, size - padding);
        // The rotation pivots on the centre of that square.
        canvas.rotate(rotation, size/2f, size /2f);
        rotation += 5;
        rotation = rotation % 360;

        // 画圆弧
        // startAngle 起点角度，sweepAngle 是从起点要旋转多少度
        canvas.drawArc(rectF, startAngle, Math.max(30.0f, sweepAngle), false, paint);
        // Redraws about every 16 ms while the view keeps drawing, which drives the canvas
        // rotation.
        postInvalidateDelayed(16);
    }

    public void start(){
        // Cancelling any earlier set first means only one set runs at a time.
        stop();
        animatorSet = generateAnimator();
        animatorSet.start();
    }

    public void stop(){
        if(null != animatorSet){
            // The field is cleared first, so the end listener that cancel fires does not restart
            // the set.
            AnimatorSet cancelled = animatorSet;
            animatorSet = null;
            cancelled.cancel();
        }
    }
}
