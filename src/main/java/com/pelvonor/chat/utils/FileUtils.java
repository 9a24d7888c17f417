package com.pelvonor.chat.utils;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes every file under the given path, walking into sub-directories, but keeps the
     * directories themselves. A plain file is deleted. Null or a missing path does nothing.
     */
    public static void deleteFileNoDirectory(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
            return;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteFileNoDirectory(child);
        }
    }
}
