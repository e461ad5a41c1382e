// Stand-in for the host SDK's ISoManager: the host's manager of a plug-in's native libraries.
// prepareSoFiles gets a package's libraries ready and answers through the Callback; loadLibrary
// loads one library of that package.
package dradelor.sdk.support;

public interface ISoManager {

    void prepareSoFiles(String packageName, boolean forceUpdate, Callback callback);

    void loadLibrary(String packageName, String libraryName);

    interface Callback {
        void onSuccess();

        void onError(EsException e);
    }
}
