package com.pelvonor.chat.common.file;

import java.io.File;

/**
 * Local attachment files.
 */
public class AttachmentStore {

    private AttachmentStore() {
    }

    /**
     * Deletes the file at path (a directory with everything in it). Returns true when nothing
     * is left there; false for a null or empty path or when a delete fails.
     */
    public static boolean delete(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        return deleteRecursively(file);
    }

    private static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }
}
