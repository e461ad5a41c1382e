/*
 * Works out layout sizes that fit video content into a window while keeping its aspect ratio. For
 * a 90 or 270 degree rotation the content sides can be swapped first.
 */
package ixvatra.plugin.dlna.yr.utils;

/**
 * 视频画面尺寸计算工具类
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    /**
     * 等比缩放内容，使其完整放入窗口（aspect fit）。One side matches the window and the other is
     * truncated, e.g. 1080x1920 content in a 1920x1080 window gives 607x1080. Content with a zero
     * side gets the window size.
     *
     * @param windowSize 窗口宽高 {width, height}
     * @return 布局宽高 {width, height}
     */
    public static int[] setUIViewContentMode(int[] windowSize, int contentW, int contentH) {
        int windowW = windowSize[0];
        int windowH = windowSize[1];
        if (contentW <= 0 || contentH <= 0) {
            return new int[]{windowW, windowH};
        }
        // Cross-multiplied in long, so large sizes cannot overflow.
        if ((long) contentW * windowH > (long) contentH * windowW) {
            // Wider than the window: full width.
            return new int[]{windowW, (int) ((long) contentH * windowW / contentW)};
        }
        // Narrower or equal content fills the height, e.g. 1440x1080 in 1920x1080 gives
        // 1440*1080/1080 = 1440, so the result is 1440x1080.
        return new int[]{(int) ((long) contentW * windowH / contentH), windowH};
    }

    /**
     * 同 setUIViewContentMode，但 90 或 270 度时先交换内容宽高再适配，结果不再交换回来。
     */
    public static int[] setAndroidUIViewContentMode(int[] windowSize, int width, int height, int angle) {
        // Only exactly 90 or 270 swaps the sides; values such as -90 or 450 are treated as
        // unrotated.
        if (angle == 90 || angle == 270) {
            return setUIViewContentMode(windowSize, height, width);
        }
        return setUIViewContentMode(windowSize, width, height);
    }
}
