// Stand-in for the host SDK's EsAirPlayViewManager: where the plug-in registers the listener of
// the AirPlay screen's lifecycle, and where the screen on show registers how to put a layout into
// it and how to close it.
package dradelor.sdk.support.airplay;

import android.content.Context;

public class EsAirPlayViewManager {

    private static final EsAirPlayViewManager INSTANCE = new EsAirPlayViewManager();

    private volatile OnAirPlayListener airPlayLifeCycleListener;
    private volatile AddViewListener addViewListener;

    public static EsAirPlayViewManager get() {
        return INSTANCE;
    }

    public void setAirPlayLifeCycleListener(OnAirPlayListener listener) {
        this.airPlayLifeCycleListener = listener;
    }

    public OnAirPlayListener getAirPlayLifeCycleListener() {
        return airPlayLifeCycleListener;
    }

    public void setAddViewListener(AddViewListener listener) {
        this.addViewListener = listener;
    }

    public AddViewListener getAddViewListener() {
        return addViewListener;
    }

    public interface OnAirPlayListener {
        void onAirPlayCreate(Context context);

        void onAirPlayStart(Context context);

        void onAirPlayResume(Context context);

        void onAirPlayRestart(Context context);

        void onAirPlayPause(Context context);

        void onAirPlayStop(Context context);

        void onAirPlayDestroy(Context context);
    }

    public interface AddViewListener {
        void addView(int id);

        void finish();
    }
}
