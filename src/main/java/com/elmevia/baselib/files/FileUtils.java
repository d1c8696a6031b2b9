package com.elmevia.baselib.files;

import com.elmevia.baselib.launch.Logger;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for the files the app writes into shared folders.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Creates the folder and any missing parents; true when it exists afterwards. */
    public static boolean createDirectory(String path) {
        File dir = new File(path);
        // mkdirs returns false when the folder already exists, so isDirectory counts that as
        // success. A file at this path still fails.
        return dir.mkdirs() || dir.isDirectory();
    }

    /** Creates the (empty) file at path if it is not there yet; true when it exists afterwards. */
    public static boolean registerFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // Its result is not checked. If it fails, createNewFile throws IOException and false
            // is returned.
            parent.mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            Logger.verbose("registerFile failed: " + e);
            return false;
        }
    }
}
