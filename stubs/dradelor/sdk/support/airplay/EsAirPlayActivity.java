// Stand-in for the host SDK's EsAirPlayActivity: the host's screen that shows AirPlay. It offers
// EsAirPlayViewManager an AddViewListener (addView sets the given layout as its content, finish
// closes it) and tells the registered lifecycle listener each step of its lifecycle.
package dradelor.sdk.support.airplay;

import android.app.Activity;
import android.os.Bundle;

public class EsAirPlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EsAirPlayViewManager.get().setAddViewListener(new EsAirPlayViewManager.AddViewListener() {
            @Override
            public void addView(int id) {
                setContentView(id);
            }

            @Override
            public void finish() {
                EsAirPlayActivity.this.finish();
            }
        });
        EsAirPlayViewManager.OnAirPlayListener listener = EsAirPlayViewManager.get().getAirPlayLifeCycleListener();
        if (listener != null) {
            listener.onAirPlayCreate(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EsAirPlayViewManager.OnAirPlayListener listener = EsAirPlayViewManager.get().getAirPlayLifeCycleListener();
        if (listener != null) {
            listener.onAirPlayStart(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        EsAirPlayViewManager.OnAirPlayListener listener = EsAirPlayViewManager.get().getAirPlayLifeCycleListener();
        if (listener != null) {
            listener.onAirPlayRestart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EsAirPlayViewManager.OnAirPlayListener listener = EsAirPlayViewManager.get().getAirPlayLifeCycleListener();
        if (listener != null) {
            listener.onAirPlayResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EsAirPlayViewManager.OnAirPlayListener listener = EsAirPlayViewManager.get().getAirPlayLifeCycleListener();
        if (listener != null) {
            listener.onAirPlayPause(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EsAirPlayViewManager.OnAirPlayListener listener = EsAirPlayViewManager.get().getAirPlayLifeCycleListener();
        if (listener != null) {
            listener.onAirPlayStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        EsAirPlayViewManager.OnAirPlayListener listener = EsAirPlayViewManager.get().getAirPlayLifeCycleListener();
        if (listener != null) {
            listener.onAirPlayDestroy(this);
        }
        super.onDestroy();
    }
}
