/*
 * Keeps a small key/value store in one Properties file under the app's files directory and shares
 * it between processes with file locks. init must run first and fixes the file. Writers take an
 * exclusive lock, reload the whole set, change one key, then truncate and store everything back.
 * Readers take a shared lock and load the set. The methods are synchronized on the class, so
 * threads of one process take turns, and every failure is logged and becomes a no-op or the
 * default value.
 */
package ixvatra.plugin.dlna.general.internal.dradelor.sdk.support.track.plugin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Properties;

/**
 * 轻量级跨进程同步 Prefs，基于 FileLock。
 */
public class SyncFileUtils {
    private static final String TAG = "--==>";
    /**
     * Null until init runs; every accessor checks it and bails out with a log line.
     */
    private static File markFile;

    public static void init(Context context, String fileName) {
        // The first call wins: later calls with another context or file name keep the first file.
        if (markFile != null) return;
        markFile = new File(context.getFilesDir(), fileName);
    }

    /* ---------- 写 标志 ---------- */
    public static synchronized void setMark(String key, boolean value) {
        if (markFile == null) {
            Log.e(TAG, "init() 未调用");
            return;
        }

        FileOutputStream fos = null;
        FileChannel      fc  = null;
        FileLock         lock = null;

        try {
            // Opening with append=true leaves the file as it is; it is read and emptied only under
            // the lock, and the whole property set is written back, not just this key.
            fos  = new FileOutputStream(markFile, true);
            fc   = fos.getChannel();
            // Blocks until other processes release their locks; the synchronized modifier keeps
            // this process's own threads from requesting an overlapping lock on the same file,
            // which FileChannel rejects within one JVM.
            lock = fc.lock();                       // 阻塞独占锁
            Properties props = new Properties();
            // A separate stream reads from offset 0, independent of the append stream's position;
            // a missing or half-read file just leaves props with what was parsed.
            try (FileInputStream fis = new FileInputStream(markFile)) {
                props.load(fis);
            } catch (Exception ignored) {
                // 读取失败时按已读到的内容继续写入
            }
            props.setProperty(key, value ? "true" : "false");
            // Without the truncate, append mode would write a second full copy after the old
            // content; after it, the append position is 0, so the store rewrites the file from the
            // start.
            fc.truncate(0);
            props.store(fos, null);
            fos.flush();
        } catch (Exception e) {
            Log.e(TAG, "写标记失败", e);
        } finally {
            // Release the lock before closing its channel and stream; each step swallows its own
            // error so the rest still run.
            if (lock != null) try { lock.release(); } catch (Exception ignored) {}
            if (fc   != null) try { fc.close();     } catch (Exception ignored) {}
            if (fos  != null) try { fos.close();    } catch (Exception ignored) {}
        }
    }

    /* ---------- 读 标志 ---------- */
    public static synchronized boolean getMark(String key) {
        if (markFile == null) {
            Log.e(TAG, "init() 未调用");
            return false;
        }
        // A missing file means nothing was ever written, so this returns false without creating
        // it.
        if (!markFile.exists()) return false;

        FileInputStream fis  = null;
        FileChannel     fc   = null;
        FileLock        lock = null;

        try {
            fis  = new FileInputStream(markFile);
            fc   = fis.getChannel();
            // A shared lock over the whole range lets several readers in at once but waits while a
            // writer holds the exclusive lock.
            lock = fc.lock(0, Long.MAX_VALUE, true); // 共享锁

            Properties props = new Properties();
            props.load(fis);
            // Only the exact text "true" counts: an absent key, "false" or "TRUE" all give false.
            return "true".equals(props.getProperty(key));
        } catch (Exception e) {
            Log.e(TAG, "读标记失败", e);
        } finally {
            if (lock != null) try { lock.release(); } catch (Exception ignored) {}
            if (fc   != null) try { fc.close();     } catch (Exception ignored) {}
            if (fis  != null) try { fis.close();    } catch (Exception ignored) {}
        }
        // Reached only after an exception in the locked read.
        return false;
    }
    /* ---------- 写 String ---------- */
    public static synchronized void setString(String key, String value) {
        if (markFile == null) {
            Log.e(TAG, "init() 未调用");
            return;
        }

        FileOutputStream fos = null;
        FileChannel      fc  = null;
        FileLock         lock = null;

        try {
            fos  = new FileOutputStream(markFile, true);
            fc   = fos.getChannel();
            lock = fc.lock();                    // 独占锁
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(markFile)) {
                props.load(fis);
            } catch (Exception ignored) {
                // 读取失败时按已读到的内容继续写入
            }
            if (value == null) {
                // Removing the key makes later getString calls for it return their default.
                props.remove(key);               // 传 null 表示删除
            } else {
                props.setProperty(key, value);
            }
            fc.truncate(0);
            props.store(fos, null);
            fos.flush();
        } catch (Exception e) {
            Log.e(TAG, "写 String 失败", e);
        } finally {
            if (lock != null) try { lock.release(); } catch (Exception ignored) {}
            if (fc   != null) try { fc.close();     } catch (Exception ignored) {}
            if (fos  != null) try { fos.close();    } catch (Exception ignored) {}
        }
    }
    /* ---------- 读 String ---------- */
    public static synchronized String getString(String key, String defValue) {
        if (markFile == null) {
            Log.e(TAG, "init() 未调用");
            return defValue;
        }
        if (!markFile.exists()) return defValue;

        FileInputStream fis  = null;
        FileChannel     fc   = null;
        FileLock        lock = null;

        try {
            fis  = new FileInputStream(markFile);
            fc   = fis.getChannel();
            lock = fc.lock(0, Long.MAX_VALUE, true); // 共享锁

            Properties props = new Properties();
            props.load(fis);
            // If the file holds name=abc, getString("name", "x") gives "abc" and
            // getString("other", "x") gives "x".
            return props.getProperty(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "读 String 失败", e);
        } finally {
            if (lock != null) try { lock.release(); } catch (Exception ignored) {}
            if (fc   != null) try { fc.close();     } catch (Exception ignored) {}
            if (fis  != null) try { fis.close();    } catch (Exception ignored) {}
        }
        return defValue;
    }


    /**
     * The two reads lock separately, so a write between them can change key2 after key1 was read;
     * if both keys are absent, the result is true.
     */
    public static boolean bothFalse(String key1, String key2) {
        return !getMark(key1) && !getMark(key2);
    }
}
