package ixvatra.plugin.dlna.yr.utils;

import android.content.Context;
import android.media.AudioManager;

import com.ex.media.ExPlayer;

/**
 * 音量控制
 */
public class VolumeSettingUtils {

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 音频控制
     */
    private AudioManager audioManager;

    /**
     * 最大音量
     */
    private Integer maxStreamVolume;

    /**
     * 构造函数
     *
     * @param mContext 上下文
     */
    public VolumeSettingUtils(Context mContext) {
        // The AudioManager and the stream maximum are read once; a later change to the maximum is
        // not picked up.
        this.mContext = mContext;
        // 获取当前音量管理器
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // 获取最大音量
        maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * 设置音量大小
     *
     * @param desiredVolume 投屏端发送的修改音量数值（ 范围是 0 到 100 整数 ）
     * @param serviceType   当前服务的类型
     */
    public void onSetVolumeTo(int desiredVolume, int serviceType) {
        // 范围不合法
        if (desiredVolume < 0 || desiredVolume > 100) {
            // Out-of-range requests change nothing. In range, 50 with a maximum of 15 becomes (750
            // + 50) / 100 = 8.
            return;
        }
        // 将 0~100 的数值换算为系统音量等级（四舍五入）
        int desiredStreamVolume = (maxStreamVolume * desiredVolume + 50) / 100;
        // 类型 6 或 10 时不显示系统音量界面
        boolean isRenderingControl = serviceType == ExPlayer.MODEL_TYPE_AIRPLAY_URL || serviceType == ExPlayer.MODEL_TYPE_AIRPLAY_AUDIO;
        // 修改新的音量
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, desiredStreamVolume, isRenderingControl ? 0 : AudioManager.FLAG_SHOW_UI);
    }

    /**
     * 获取当前音量的大小
     *
     * @return int 当前音量数值（0 到 100）
     */
    public int onGetVolume() {
        // 获取音量的大小（范围0到最大值）
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The result rounds to the nearest percent: level 7 of 15 gives (70000 + 750) / 1500 = 47.
        return (streamVolume * 10000 + maxStreamVolume * 50) / (maxStreamVolume * 100);
    }
}
