/*
 * Runs ActiveAndroid queries and saves one at a time, logging each statement with its arguments.
 * Each operation goes through runLocked, which holds an exclusive lock on a file in the app's
 * files directory. The class-level synchronized keeps threads of one process from taking that lock
 * together. initDatabase must run before any other call, because it sets the lock file that
 * runLocked opens.
 */
package com.jalriro.common.util;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Set;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public final class DatabaseUtil {

    private final static String TAG = "h";


    /**
     * Null until initDatabase runs; runLocked opens this path on every call.
     */
    private static File lockFile;

    public synchronized static void delete(From from) {
        runLocked(() -> {
            Log.d(TAG, "delete:" + from.toSql() + ":" + Arrays.toString(from.getArguments()));
            from.execute();
            return null;
        });
    }

    public synchronized static void initDatabase(Context context) {
        lockFile = context.getFileStreamPath("activeandroid_database_access.lock");
        runLocked(() -> {
            Log.d(TAG, "初始化数据库");
            ActiveAndroid.initialize(context);
            return null;
        });
    }

    public synchronized static long insert(Model model) {

        return (long) runLocked(() -> {
            Log.d(TAG, "insert:" + model);
            // save() gives the row id, which becomes the returned long.
            return model.save();
        });
    }

    /**
     * Opens the lock file read-write, creating it if absent, then blocks in lock() until no other
     * process holds it, runs the action and returns its result. Any failure, including one from
     * the action, is rethrown as RuntimeException. The finally block releases the lock and closes
     * the channel. Within one JVM a second lock() on the same file throws
     * OverlappingFileLockException instead of waiting, which is why every caller is synchronized.
     */
    private synchronized static Object runLocked(Supplier<Object> action) {
        // 用文件锁让数据库访问互斥
        Log.d(TAG, "请求数据库锁==========");
        FileChannel channel;
        try {
            channel = new RandomAccessFile(lockFile, "rw").getChannel();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        FileLock lock = null;
        try {
            lock = channel.lock();
            return action.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                lock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                channel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "释放数据库锁==========");
        }
    }

    public synchronized static <E extends Model> List<E> select(final From from) {
        return (List<E>) runLocked(() -> {
            Log.d(TAG, "select:" + from.toSql() + ":" + Arrays.toString(from.getArguments()));
            return from.execute();
        });
    }

    public synchronized static <E extends Model> E selectSingle(final From from) {
        return (E) runLocked(() -> {
            Log.d(TAG, "selectSingle:" + from.toSql() + ":" + Arrays.toString(from.getArguments()));
            return from.executeSingle();
        });
    }

    public synchronized static void update(Set set) {
        runLocked(() -> {
            Log.d(TAG, "update:" + set.toSql() + ":" + Arrays.toString(set.getArguments()));
            set.execute();
            return null;
        });
    }

}
