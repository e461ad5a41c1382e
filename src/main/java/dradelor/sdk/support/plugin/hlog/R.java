package dradelor.sdk.support.plugin.hlog;

public final class R {
    private R() {
    }
}
