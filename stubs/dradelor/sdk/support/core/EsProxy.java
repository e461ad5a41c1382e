// Stand-in for the host SDK's EsProxy: the plug-in's way to the host. getSoManager gives the
// host's native-library manager: it prepares any package at once (a test may make the next
// preparation fail) and loads nothing, since the native libraries are replaced by Robolectric
// shadows; it keeps what it was asked. sendNativeEventAll keeps the events sent, so a run can
// read them.
package dradelor.sdk.support.core;

import java.util.ArrayList;
import java.util.List;

import dradelor.sdk.support.EsException;
import dradelor.sdk.support.ISoManager;
import dradelor.sdk.support.args.EsMap;

public class EsProxy {

    private static final EsProxy INSTANCE = new EsProxy();

    private final SoManager soManager = new SoManager();
    private final List<NativeEvent> sentEvents = new ArrayList<>();

    public static EsProxy get() {
        return INSTANCE;
    }

    public ISoManager getSoManager() {
        return soManager;
    }

    /** The same manager as getSoManager, typed so a run can read what it was asked. */
    public SoManager getSoManagerStandIn() {
        return soManager;
    }

    public void sendNativeEventAll(String eventName, EsMap map) {
        synchronized (sentEvents) {
            sentEvents.add(new NativeEvent(eventName, map));
        }
    }

    public List<NativeEvent> getSentEvents() {
        synchronized (sentEvents) {
            return new ArrayList<>(sentEvents);
        }
    }

    public void clearSentEvents() {
        synchronized (sentEvents) {
            sentEvents.clear();
        }
    }

    public static class NativeEvent {
        private final String name;
        private final EsMap map;

        NativeEvent(String name, EsMap map) {
            this.name = name;
            this.map = map;
        }

        public String getName() {
            return name;
        }

        public EsMap getMap() {
            return map;
        }

        @Override
        public String toString() {
            return name + map;
        }
    }

    public static class SoManager implements ISoManager {
        private final List<String> preparedPackages = new ArrayList<>();
        private final List<String> loadedLibraries = new ArrayList<>();
        private EsException nextPrepareError;

        @Override
        public void prepareSoFiles(String packageName, boolean forceUpdate, Callback callback) {
            EsException error;
            synchronized (this) {
                preparedPackages.add(packageName);
                error = nextPrepareError;
                nextPrepareError = null;
            }
            if (callback == null) {
                return;
            }
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onSuccess();
            }
        }

        @Override
        public synchronized void loadLibrary(String packageName, String libraryName) {
            loadedLibraries.add(libraryName);
        }

        /** The next prepareSoFiles answers onError(error) instead of onSuccess. */
        public synchronized void failNextPrepare(EsException error) {
            nextPrepareError = error;
        }

        public synchronized List<String> getPreparedPackages() {
            return new ArrayList<>(preparedPackages);
        }

        /** The library names loadLibrary was given, in order. */
        public synchronized List<String> getLoadedLibraries() {
            return new ArrayList<>(loadedLibraries);
        }

        public synchronized void clear() {
            preparedPackages.clear();
            loadedLibraries.clear();
            nextPrepareError = null;
        }
    }
}
