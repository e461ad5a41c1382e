// Stand-in for the host SDK's EsContext: the host's context, which hands the front end's remote
// events to the callback registered last. getRemoteEventCallback lets the host's part (a test)
// deliver an event the way the front end does.
package dradelor.sdk.core.internal;

import dradelor.sdk.support.IEsRemoteEventCallback;

public class EsContext {

    private static final EsContext INSTANCE = new EsContext();

    private volatile IEsRemoteEventCallback remoteEventCallback;

    public static EsContext get() {
        return INSTANCE;
    }

    public void setRemoteEventCallback(IEsRemoteEventCallback callback) {
        this.remoteEventCallback = callback;
    }

    public IEsRemoteEventCallback getRemoteEventCallback() {
        return remoteEventCallback;
    }
}
