package ixvatra.plugin.dlna.yr.utils;

/**
 * 时间工具类
 */
public final class TimeUtils {

    /**
     * 私有构造函数，防止外部实例化
     */
    private TimeUtils() {
    }

    /**
     * 返回当前时间的长整型值，单位毫秒
     *
     * @return long 当前时间毫秒值
     */
    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 返回当前时间的长整型值，单位秒
     *
     * @return long 当前时间秒值
     */
    public static long nowSeconds() {
        // Integer division truncates, so 1999 ms reads as 1 second.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 计算两个时间戳的差值，单位毫秒
     *
     * @param startMillis 起始时间毫秒
     * @param endMillis   结束时间毫秒
     * @return long 时间差毫秒值
     */
    public static long diffMillis(long startMillis, long endMillis) {
        // The result is negative when end is before start.
        return endMillis - startMillis;
    }

    /**
     * 计算两个时间戳的差值，单位分钟
     *
     * @param startMillis 起始时间毫秒
     * @param endMillis   结束时间毫秒
     * @return long 时间差分钟值
     */
    public static long diffMinutes(long startMillis, long endMillis) {
        // The result truncates toward zero: 119999 ms gives 1 and -90000 ms gives -1.
        return (endMillis - startMillis) / (60 * 1000);
    }

    /**
     * 计算两个时间戳的差值，单位秒
     *
     * @param startMillis 起始时间毫秒
     * @param endMillis   结束时间毫秒
     * @return long 时间差秒值
     */
    public static long diffSeconds(long startMillis, long endMillis) {
        return (endMillis - startMillis) / 1000;
    }

    /**
     * 将时间差格式化为“X分钟X秒”，不足一分钟时只显示秒，向下取整
     *
     * @param startMillis 起始时间毫秒
     * @param endMillis   结束时间毫秒
     * @return String 格式化后的时间字符串
     */
    public static String formatMinutesSeconds(long startMillis, long endMillis) {
        // 计算两个时间的时间差（毫秒）
        long diffMillis = endMillis - startMillis;
        if (diffMillis < 0) {
            // Negative spans are shown as zero rather than as negative values.
            return "0分钟0秒";
        }
        // 获取分钟
        long minutes = diffMillis / (60 * 1000);
        // 获取秒（时间差中超出整分钟的秒数）
        long seconds = (diffMillis / 1000) % 60;
        // 判断是否有分钟
        if (minutes <= 0) {
            // For example, 59999 ms gives "59秒", and 61500 ms gives "1分钟1秒" below.
            return seconds + "秒";
        }
        return minutes + "分钟" + seconds + "秒";
    }
}
