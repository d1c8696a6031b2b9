package com.elmevia.baselib.ffmpeg;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.Arrays;

/**
 * Stand-in for the native FFmpeg entry (on a device, ffmpeg's main() in the loaded libraries):
 * hands the same arguments to the machine's ffmpeg (Debian's /usr/bin/ffmpeg) and returns its exit code.
 */
final class FFmpegNative {
    private static Process current;

    private FFmpegNative() {
    }

    /** argv[0] is the program name, as for ffmpeg's main(); 0 means success. */
    static int run(String[] argv) {
        String[] command = Arrays.copyOf(argv, argv.length);
        command[0] = "ffmpeg";
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectInput(Redirect.from(new File("/dev/null")))
                .redirectOutput(Redirect.DISCARD)
                .redirectError(Redirect.INHERIT);
        Process process;
        try {
            synchronized (FFmpegNative.class) {
                process = builder.start();
                current = process;
            }
        } catch (IOException e) {
            return -1;
        }
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            synchronized (FFmpegNative.class) {
                if (current == process) {
                    current = null;
                }
            }
        }
    }

    /** Stops the running command at once. */
    static synchronized void cancel() {
        if (current != null) {
            current.destroyForcibly();
        }
    }
}
