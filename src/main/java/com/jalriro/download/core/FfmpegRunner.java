/*
 * Runs FFmpegKit commands, either blocking until the command ends and returning its return code,
 * or handing the command off with a completion callback.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;

public class FfmpegRunner {

    /**
     * Both methods lock the class, so synchronous runs are serialized and an async submission
     * waits for any running synchronous one; executeAsync holds the lock only while handing off.
     */
    public synchronized static int executeSync(String command) {
        Log.i(FfmpegRunner.class.getName(), "同步执行ffmpeg: " + command);
        FFmpegSession session = FFmpegKit.execute(command);
        return session.getReturnCode().getValue();
    }

    public synchronized static void executeAsync(String command, FFmpegSessionCompleteCallback callback) {
        Log.i(FfmpegRunner.class.getName(), "异步执行ffmpeg: " + command);
        FFmpegKit.executeAsync(command, callback);
    }
}
