// Stand-in for the host SDK's IEsRemoteEventCallback: receives the front end's remote events
// (an action name and its data, usually JSON).
package dradelor.sdk.support;

public interface IEsRemoteEventCallback {

    void onReceiveEvent(String action, String data);
}
