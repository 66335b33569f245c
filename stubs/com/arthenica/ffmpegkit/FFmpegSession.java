/*
 * Stand-in for ffmpeg-kit: the outcome of one ffmpeg run (exit code and combined output).
 */
package com.arthenica.ffmpegkit;

public class FFmpegSession {

    private final ReturnCode returnCode;
    private final String logs;

    FFmpegSession(ReturnCode returnCode, String logs) {
        this.returnCode = returnCode;
        this.logs = logs;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getLogsAsString() {
        return logs;
    }
}
