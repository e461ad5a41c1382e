// Stand-in for the host SDK's EsProxy: the plug-in's way to the host. getSoManager gives the
// host's native-library manager: it prepares any package at once and loads nothing, since the
// native libraries are replaced by Robolectric shadows. sendNativeEventAll keeps the events sent,
// so a run can read them.
package dradelor.sdk.support.core;

import java.util.ArrayList;
import java.util.List;

import dradelor.sdk.support.ISoManager;
import dradelor.sdk.support.args.EsMap;

public class EsProxy {

    private static final EsProxy INSTANCE = new EsProxy();

    private final ISoManager soManager = new ISoManager() {
        @Override
        public void prepareSoFiles(String packageName, boolean forceUpdate, Callback callback) {
            callback.onSuccess();
        }

        @Override
        public void loadLibrary(String packageName, String libraryName) {
        }
    };
    private final List<String> sentEvents = new ArrayList<>();

    public static EsProxy get() {
        return INSTANCE;
    }

    public ISoManager getSoManager() {
        return soManager;
    }

    public void sendNativeEventAll(String eventName, EsMap map) {
        synchronized (sentEvents) {
            sentEvents.add(eventName + map);
        }
    }

    /** The events sent so far, each as its name followed by its map. */
    public List<String> getSentEvents() {
        synchronized (sentEvents) {
            return new ArrayList<>(sentEvents);
        }
    }

    public void clearSentEvents() {
        synchronized (sentEvents) {
            sentEvents.clear();
        }
    }
}
