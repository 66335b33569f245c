/*
 * Stand-in for ffmpeg-kit: runs the `ffmpeg` program found on PATH with the arguments of the
 * command string, split at whitespace outside single or double quotes (quotes are removed).
 */
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FFmpegKit {

    public static FFmpegSession execute(String command) {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.addAll(splitArguments(command));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            process.getOutputStream().close();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            int code = process.waitFor();
            return new FFmpegSession(new ReturnCode(code), out.toString(StandardCharsets.UTF_8));
        } catch (IOException | InterruptedException e) {
            // ffmpeg could not be started or the wait was interrupted: report it as a failed run.
            return new FFmpegSession(new ReturnCode(1), out.toString(StandardCharsets.UTF_8) + e);
        }
    }

    /**
     * Returns nothing and starts a new thread for each call, unlike ffmpeg-kit, whose executeAsync
     * returns the FFmpegSession at once and runs it on a shared executor.
     */
    public static void executeAsync(String command, FFmpegSessionCompleteCallback callback) {
        new Thread(() -> callback.apply(execute(command)), "ffmpeg").start();
    }

    static List<String> splitArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArgument = true;
            } else if (Character.isWhitespace(c)) {
                if (inArgument) {
                    args.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            args.add(current.toString());
        }
        return args;
    }
}
