/*
 * Arranges video slots in a grid container. setItemNum creates or trims VideoItemView children to
 * a count of 1, 4, 9 or 16. An ExVideoView passed to addView is placed into the first free slot
 * instead of being attached directly. The container size comes from onMeasure (or setSize), and
 * the slot size videoWidth/videoHeight is derived from it only for the single-slot layout.
 * layoutChildrenView, run from setItemNum and onLayout, positions a child only when there is
 * exactly one, filling videoWidth by videoHeight from the top-left corner.
 */
package ixvatra.plugin.dlna.yr.ariplay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ex.media.ExPlayerManager;
import com.sunrain.toolkit.utils.ThreadUtils;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;
import ixvatra.plugin.dlna.yr.utils.SharedPreferencesUtils;

public class VideoViewGroup extends FrameLayout {
    /**
     * Container size in pixels; set by setSize, overwritten by every onMeasure pass and read by
     * setItemNum when it derives the slot size.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Slot size used for layout and resizing; updated only when setItemNum is called with 1, so it
     * keeps its old value for other counts and stays 0 until then.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Zero means no layout has been set up yet, which sends the next setItemNum down the path that
     * removes all children first.
     */
    private int itemNum = 0;

    public VideoViewGroup(Context context) {
        super(context, null);
    }

    public VideoViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }


    /**
     * Expects layoutNum of 1, 4, 9 or 16 and reads mWidth/mHeight, so those must already be set.
     * The first call rebuilds from scratch; later calls keep existing slots and their video views
     * and only add or remove slots at the end.
     */
    public void setItemNum(int layoutNum) {
        int rowCount = 0; // 行数
        int columnCount = 0;// 列数
        if (itemNum == 0) {//初始设置
            removeAllViews();
            itemNum = layoutNum;
            int[] rowCountAndColumnCount = VideoViewGroup.calculateGridParam(layoutNum);
            rowCount = rowCountAndColumnCount[0];
            columnCount = rowCountAndColumnCount[1];
            if (layoutNum == 1) {
                // A single slot takes the whole container, e.g. 1080x720 divided by 1x1 gives
                // 1080x720; the division runs only for 1, where calculateGridParam never returns
                // zero.
                videoWidth = mWidth / columnCount;
                videoHeight = mHeight / rowCount;
            }
            for (int i = 0; i < layoutNum; i++) {
                // Each new slot goes through the overridden addView, which hands views that are
                // not ExVideoView to FrameLayout.
                VideoItemView child = new VideoItemView(getContext());
                addView(child);
            }
        } else {
            // 重新布局
            itemNum = layoutNum;
            int[] rowCountAndColumnCount = VideoViewGroup.calculateGridParam(layoutNum);
            rowCount = rowCountAndColumnCount[0];
            columnCount = rowCountAndColumnCount[1];

            if (layoutNum == 1) {
                videoWidth = mWidth / columnCount;
                videoHeight = mHeight / rowCount;
            }

            if (layoutNum > getChildCount()) {//需要增加窗口
                for (int i = 0; i < layoutNum; i++) {
                    if (i >= getChildCount()) {
                        VideoItemView child = new VideoItemView(getContext());
                        addView(child);
                    } else {
                        VideoItemView childrenView = (VideoItemView) getChildAt(i);
                        if (childrenView.getExVideoView() != null) {
                            // Posted to the UI thread; the lambda reads videoWidth/videoHeight
                            // when it runs, so it uses the slot size current at that moment.
                            ThreadUtils.runOnUiThread(() ->
                                    childrenView.resizeExVideoView(videoWidth, videoHeight));
                        }
                    }
                }
            } else {
                int childCount = getChildCount();
                // Walks from the last child down so removing index i does not shift the indices
                // still to be visited.
                for (int i = childCount - 1; i >= 0; i--) {
                    if (i >= layoutNum) {
                        // Calls FrameLayout's removeView directly because the override in this
                        // class only detaches an ExVideoView from inside a slot and would leave
                        // the slot itself in place.
                        super.removeView(getChildAt(i));
                    } else {
                        VideoItemView childrenView = (VideoItemView) getChildAt(i);
                        if (childrenView.getExVideoView() != null) {
                            ThreadUtils.runOnUiThread(() ->
                                    childrenView.resizeExVideoView(videoWidth, videoHeight));
                        }
                    }
                }
            }
        }
        layoutChildrenView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Does not call FrameLayout's own layout, so children are placed only by
        // layoutChildrenView.
        layoutChildrenView();
    }

    /**
     * Maps a slot count to {rows, columns}: 4 gives {2, 2}, 9 gives {3, 3}; any count other than
     * 1, 4, 9 or 16 returns {0, 0}.
     */
    private static int[] calculateGridParam(int imagesSize) {
        int[] array = new int[2];
        if (imagesSize == 1) {
            array[0] = 1;
            array[1] = 1;
        } else if (imagesSize == 4) {
            array[0] = 2;
            array[1] = 2;
        } else if (imagesSize == 9) {
            array[0] = 3;
            array[1] = 3;
        } else if (imagesSize == 16) {
            array[0] = 4;
            array[1] = 4;
        }
        return array;
    }


    private void layoutChildrenView() {
        int childrenCount = getChildCount();
        PluginLogger.e("wxm", "childrenCount::" + childrenCount);
        if (1 == childrenCount) {
            for (int i = 0; i < childrenCount; i++) {
                View childrenView = getChildAt(i);
                if (childrenView == null) {
                    return;
                }
                int indexL = 0;
                int indexT = 0;
                int indexR = indexL + videoWidth;
                int indexB = indexT + videoHeight;
                childrenView.layout(indexL, indexT, indexR, indexB);
            }
        }
    }


    @Override
    public void addView(View child) {
        // An ExVideoView is never a direct child: it goes into the first slot that has no video
        // view or whose player ExPlayerManager reports as removed. When the stored
        // device-screen-number preference is 1 (also the default), a slot's existing video view is
        // detached first, so the first slot always takes the new view. If no slot qualifies, the
        // view is attached nowhere. Every child is cast to VideoItemView.
        if (child instanceof ExVideoView) {
            for (int i = 0; i < getChildCount(); i++) {
                VideoItemView childrenView = (VideoItemView) getChildAt(i);
                if (childrenView.getExVideoView() != null && SharedPreferencesUtils.getInt(getContext(),
                        "device-screen-number", 1) == 1) {
                    childrenView.removeView(childrenView.getExVideoView());
                }
                if ((childrenView.getExVideoView() == null) || ExPlayerManager.isRemove(childrenView.getExVideoView().getPlayerId())) {
                    childrenView.setExVideoView((ExVideoView) child);
                    return;
                }
            }
        } else {
            super.addView(child);
        }
    }

    @Override
    public void removeView(View view) {
        // Only detaches the view from the slot that holds it; a view held by no slot, or a slot
        // itself, stays attached.
        for (int i = 0; i < getChildCount(); i++) {
            VideoItemView childrenView = (VideoItemView) getChildAt(i);
            if (childrenView.getChildCount() > 0 && view == childrenView.getExVideoView()) {
                childrenView.removeView(view);
            }
        }
    }


    /**
     * EXACTLY uses the given size; AT_MOST caps a 200px preference at the given size (AT_MOST 150
     * gives 150, AT_MOST 1080 gives 200); UNSPECIFIED gives 200.
     */
    private int measureWidth(int widthMeasureSpec) {
        int measureSize = 0;
        int mode = View.MeasureSpec.getMode(widthMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {//已经指定
            measureSize = width;
        } else {
            measureSize = 200;
            if (mode == MeasureSpec.AT_MOST) {
                measureSize = Math.min(measureSize, width);
            }
        }
        return measureSize;
    }

    /**
     * Same rules as measureWidth, applied to the height spec.
     */
    private int measureHeight(int measureSpec) {
        int measureSize = 0;
        int specModel = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        //已经指定
        if (specModel == MeasureSpec.EXACTLY) {
            measureSize = specSize;
        } else {
            //否则
            measureSize = 200;
            if (specModel == MeasureSpec.AT_MOST) {
                measureSize = Math.min(measureSize, specSize);
            }
        }
        return measureSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure still measures the children; the group's own size is then replaced and
        // stored for the next setItemNum.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mWidth = measureWidth(widthMeasureSpec);
        mHeight = measureHeight(heightMeasureSpec);

        setMeasuredDimension(mWidth, mHeight);
    }
}
