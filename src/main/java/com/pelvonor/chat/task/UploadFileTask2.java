package com.pelvonor.chat.task;

import android.graphics.Bitmap;

import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.db.models.UploadFile;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.common.log.Log;
import com.pizidea.imagepicker.bean.ImageItem;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An upload of picked pictures (or of one bitmap, e.g. a cropped avatar) to the file server, run by
 * UploadTaskManager. Each file is stored under a name made from its content (getFileName), so the
 * same picture uploaded twice keeps one name and the server can tell it already has it.
 */
public class UploadFileTask2 {

    private static final String TAG = "UploadFileTask2";

    /** Folder of the server file names of the user's pictures. */
    private static final String FILE_TYPE = "user";

    private final List<String> localPaths = new ArrayList<>();
    private final Bitmap bitmap;

    /**
     * @param items picked files; items without a path are skipped
     */
    public UploadFileTask2(List<ImageItem> items) {
        this.bitmap = null;
        if (items != null) {
            for (ImageItem item : items) {
                if (item != null && item.path != null && !item.path.isEmpty()) {
                    localPaths.add(item.path);
                }
            }
        }
    }

    /**
     * @param bitmap a picture to upload as a JPEG; it is written to the image cache folder when
     *               the task runs, so it must not be recycled before that
     */
    public UploadFileTask2(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The server file name of a local file: type, "/", the MD5 of the file's bytes in hex, and the
     * file's extension, e.g. getFileName("user", "/sdcard/a.mp4") gives
     * "user/9e107d9d372bb6826bd81d3542a419d6.mp4". A file that cannot be read is named by the MD5
     * of its path instead.
     */
    public static String getFileName(String type, String localPath) {
        String hash = md5OfFile(localPath);
        if (hash == null) {
            hash = OtherUtils.md5_code(String.valueOf(localPath));
        }
        return type + "/" + hash + extensionOf(localPath);
    }

    /** The outcome of a run: the uploaded files, and how many failed. */
    static final class Result {
        final ArrayList<UploadFile> uploaded = new ArrayList<>();
        int failureNum;
    }

    /**
     * Uploads every file: one sign request for all names, then a PUT of each file the server
     * lacks. Files the server already has count as uploaded. Blocks; run by UploadTaskManager on
     * its background thread.
     */
    Result upload(UploadTaskManager manager) {
        Result result = new Result();
        List<String> paths = new ArrayList<>(localPaths);
        if (bitmap != null) {
            String written = writeBitmap(bitmap);
            if (written == null) {
                result.failureNum++;
                return result;
            }
            paths.add(written);
        }
        Map<String, String> nameByPath = new LinkedHashMap<>();
        for (String path : paths) {
            if (new File(path).isFile()) {
                nameByPath.put(path, getFileName(FILE_TYPE, path));
            } else {
                Log.w(TAG, "no file to upload at " + path);
                result.failureNum++;
            }
        }
        if (nameByPath.isEmpty()) {
            return result;
        }
        JSONObject signAnswer;
        try {
            signAnswer = manager.sign(nameByPath.values());
        } catch (IOException e) {
            Log.w(TAG, "file sign failed: " + e.getMessage());
            result.failureNum += nameByPath.size();
            return result;
        }
        for (Map.Entry<String, String> entry : nameByPath.entrySet()) {
            String path = entry.getKey();
            String name = entry.getValue();
            try {
                if (!UploadTaskManager.isOnServer(signAnswer, name)) {
                    manager.put(signAnswer, name, new File(path));
                }
                UploadFile file = new UploadFile();
                file.setLocal_path(path);
                file.setFile_name(name);
                result.uploaded.add(file);
            } catch (IOException e) {
                Log.w(TAG, "upload of " + path + " failed: " + e.getMessage());
                result.failureNum++;
            }
        }
        return result;
    }

    /** Writes the bitmap as a JPEG into the image cache folder; null when that fails. */
    private static String writeBitmap(Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            return null;
        }
        File file = new File(AppHelper.getLBImgCachePathDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + file + ": " + e.getMessage());
        }
        file.delete();
        return null;
    }

    private static String md5OfFile(String path) {
        if (path == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** ".jpg" for "/a/b.JPG"; "" when the file name has no extension. */
    private static String extensionOf(String path) {
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot).toLowerCase(Locale.US);
    }
}
