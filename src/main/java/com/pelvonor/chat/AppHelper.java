package com.pelvonor.chat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.pelvonor.common.log.Log;
import com.pizidea.imagepicker.AndroidImagePicker;
import com.pizidea.imagepicker.bean.ImageItem;
import com.pelvonor.chat.model.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * App-wide helpers: the app's cache folders, the permission check, and picking photos.
 *
 * Folders: the root cache folder is the app's external cache folder (its internal cache folder
 * when there is no external storage). The apk, video and image folders lie in it, so clearing the
 * root (settings, first install) clears them too. The database folder lies in the app's internal
 * files folder, outside the root, so clearing the cache keeps the accounts' data.
 *
 * Every getter creates its folder when it is missing and returns its path ending with "/", so
 * callers may append a file name directly (getLBApkCachePathDir() + name + ".apk").
 */
public class AppHelper {

    private static final String TAG = "AppHelper";

    private static final String APK_DIR = "apk";
    private static final String VIDEO_DIR = "video";
    private static final String IMG_DIR = "img";
    private static final String DATABASE_DIR = "database";

    private AppHelper() {
    }

    /** The root cache folder, e.g. "/storage/emulated/0/Android/data/<package>/cache/". */
    public static String getLBRootCachePathDir() {
        Context context = MyApplication.applicationContext;
        File root = context.getExternalCacheDir();
        if (root == null) {
            root = context.getCacheDir();
        }
        return ensureDir(root);
    }

    /** Downloaded installers of new app versions. */
    public static String getLBApkCachePathDir() {
        return ensureDir(new File(getLBRootCachePathDir(), APK_DIR));
    }

    /** Recorded and downloaded videos. */
    public static String getLBVideoCachePathDir() {
        return ensureDir(new File(getLBRootCachePathDir(), VIDEO_DIR));
    }

    /** Downloaded images (gift animations) and pictures picked or made for upload. */
    public static String getLBImgCachePathDir() {
        return ensureDir(new File(getLBRootCachePathDir(), IMG_DIR));
    }

    /** Folder of the accounts' Realm databases, in the app's internal files folder. */
    public static String getDatabaseCachePathDir() {
        return ensureDir(new File(MyApplication.applicationContext.getFilesDir(), DATABASE_DIR));
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lets the user pick a photo and hands it to the listener as a local file, on the main thread.
     * A cancelled pick calls nothing.
     *
     * The image picker in use picks one image and crops its centre square, so at most one photo
     * comes back whatever maxCount is. The picked square is written as a JPEG into the image
     * cache folder; the listener gets it as the only item, with no server photos selected.
     *
     * @param maxCount   the most photos the user may pick
     * @param showCamera offer taking a photo with the camera as well
     * @param crop       true: the photo is scaled to a 1024 x 1024 square; false: the square keeps
     *                   the picture's own resolution
     */
    public static void pickPhotos(Context context, int maxCount, boolean showCamera, boolean crop,
                                  final AndroidImagePicker.OnImagePickCompleteListener listener) {
        int cropSize = crop ? 1024 : 0;
        AndroidImagePicker.getInstance().pickAndCrop(context, showCamera, cropSize, (bitmap, ratio) -> {
            if (bitmap == null || listener == null) {
                return;
            }
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                final ImageItem item = savePicked(bitmap);
                mainHandler.post(() -> {
                    List<ImageItem> items = new ArrayList<>();
                    if (item != null) {
                        items.add(item);
                    }
                    listener.onImagePickComplete(items, new ArrayList<Photo>());
                });
            }, "pick-photos").start();
        });
    }

    /** Writes the bitmap as a JPEG into the image cache folder; null when it cannot be written. */
    private static ImageItem savePicked(Bitmap bitmap) {
        long now = System.currentTimeMillis();
        String name = "pick_" + now + ".jpg";
        File file = new File(getLBImgCachePathDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                file.delete();
                return null;
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot write picked photo: " + e.getMessage());
            file.delete();
            return null;
        }
        return new ImageItem(file.getAbsolutePath(), name, now);
    }

    private static String ensureDir(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
        }
        String path = dir.getAbsolutePath();
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
