/*
 * Lazily created, process-wide holder of one boolean flag, false until set.
 */
package ixvatra.plugin.dlna.yr.utils;

public class ExPlayerConfig {

    private static ExPlayerConfig mInstance = null;

    private boolean isHasExPlayer = false;//是否有高级播放器插件

    /**
     * The first call creates the instance, and later calls return that same object.
     */
    public static ExPlayerConfig getInstance() {
        if (null == mInstance) {
            mInstance = new ExPlayerConfig();
        }
        return mInstance;
    }

    public void setHasExPlayer(boolean isHasExPlayer) {
        this.isHasExPlayer = isHasExPlayer;
    }

    public boolean isHasExPlayer() {
        return isHasExPlayer;
    }

}
