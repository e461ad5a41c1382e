// Stand-in for the host SDK's EsMap: the key/value arguments of an event sent to the host.
package dradelor.sdk.support.args;

import java.util.LinkedHashMap;
import java.util.Map;

public class EsMap {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void pushString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public int size() {
        return values.size();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
