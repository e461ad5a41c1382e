/*
 * Persists string key-value pairs in a properties file under the app files directory's kv_store
 * folder, one file per store name. Each get reloads the whole file and each put or remove loads,
 * changes and rewrites it, so nothing is cached between calls. Reads take a shared file lock and
 * writes an exclusive one; a read error is logged and yields an empty set, so gets then return
 * their defaults.
 */
package ixvatra.plugin.dlna.yr.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.Properties;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;

public class FileKVStore {
    private final File file;
    private static final String TAG = "--==>";

    public FileKVStore(Context context, String name) {
        File dir = new File(context.getFilesDir(), "kv_store");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file itself appears on the first save; e.g. name "cfg" maps to
        // kv_store/cfg.properties.
        this.file = new File(dir, name + ".properties");
    }

    public void putString(String key, String value) {
        Properties props = loadAll();
        props.setProperty(key, value);
        save(props);
    }

    public String getString(String key, String defValue) {
        Properties props = loadAll();
        return props.getProperty(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = getString(key, null);
        // parseBoolean reads any value other than "true", ignoring case, as false, so a stored
        // "yes" gives false rather than defValue.
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public int getInt(String key, int defValue) {
        String value = getString(key, null);
        if (value == null) return defValue;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void remove(String key) {
        Properties props = loadAll();
        props.remove(key);
        save(props);
    }

    public void clear() {
        save(new Properties());
    }

    private Properties loadAll() {
        Properties props = new Properties();
        // A missing file means nothing has been stored yet.
        if (!file.exists()) return props;

        try (FileInputStream fis = new FileInputStream(file);
             FileLock lock = fis.getChannel().lock(0, Long.MAX_VALUE, true)) {
            props.load(fis);
        } catch (IOException e) {
            PluginLogger.e(TAG, "FileKVStore load error", e);
        }
        return props;
    }

    /**
     * Takes an exclusive lock before the file is emptied and written. An IOException is only
     * logged, so callers of put, remove and clear get no sign of failure.
     */
    private void save(Properties props) {
        // Opened in append mode so that opening does not empty the file before the lock is held;
        // truncation waits until after locking.
        try (FileOutputStream fos = new FileOutputStream(file, true);
             FileLock lock = fos.getChannel().lock()) {
            fos.getChannel().truncate(0);
            // store writes ISO 8859-1 with escapes and adds a timestamp comment line at the top.
            props.store(fos, null);
        } catch (IOException e) {
            PluginLogger.e(TAG, "FileKVStore save error", e);
        }
    }
}
