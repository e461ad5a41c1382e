// Stand-in for the host SDK's EsException: the error the host reports to the plug-in's
// callbacks.
package dradelor.sdk.support;

public class EsException extends Exception {

    public EsException(String message) {
        super(message);
    }

    public EsException(String message, Throwable cause) {
        super(message, cause);
    }
}
