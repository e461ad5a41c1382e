// Stand-in for the host SDK's EsMap: the key/value arguments of an event sent to the host.
package dradelor.sdk.support.args;

import java.util.LinkedHashMap;
import java.util.Map;

public class EsMap {

    private final Map<String, String> values = new LinkedHashMap<>();

    public void pushString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
