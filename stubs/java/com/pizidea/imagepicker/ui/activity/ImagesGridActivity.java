/* Stand-in for the in-house copy of AndroidImagePicker (not served): opens the system picker, turns the chosen
   item into a local file (video) or a cropped square bitmap (image), hands it to AndroidImagePicker and finishes. */
package com.pizidea.imagepicker.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.pizidea.imagepicker.AndroidImagePicker;
import com.pizidea.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagesGridActivity extends Activity {

    public static final String EXTRA_MODE = "imagepicker.mode";
    public static final String EXTRA_SHOW_CAMERA = "imagepicker.show_camera";
    public static final String EXTRA_CROP_SIZE = "imagepicker.crop_size";
    /** Result extra: absolute path of the picked file (video mode). */
    public static final String EXTRA_PATH = "path";
    public static final int MODE_VIDEO = 1;
    public static final int MODE_CROP = 2;

    private static final int REQUEST_PICK = 1001;

    private int mode;
    private int cropSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_CROP);
        cropSize = getIntent().getIntExtra(EXTRA_CROP_SIZE, 0);
        if (savedInstanceState == null) {
            openPicker(getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, false));
        }
    }

    private void openPicker(boolean showCamera) {
        String type = mode == MODE_VIDEO ? "video/*" : "image/*";
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE);
        Intent intent = get;
        if (mode == MODE_CROP && showCamera) {
            intent = Intent.createChooser(get, null);
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }
        try {
            startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException noGetContent) {
            Uri store = mode == MODE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK, store), REQUEST_PICK);
            } catch (ActivityNotFoundException noPicker) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        new Thread(() -> {
            if (mode == MODE_VIDEO) {
                final ImageItem item = toLocalFile(data.getData());
                runOnUiThread(() -> finishWithItem(item));
            } else {
                final Bitmap bitmap = cropSquare(data);
                runOnUiThread(() -> finishWithBitmap(bitmap));
            }
        }, "imagepicker").start();
    }

    private void finishWithItem(ImageItem item) {
        if (item == null) {
            setResult(RESULT_CANCELED);
        } else {
            List<ImageItem> items = new ArrayList<>();
            items.add(item);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATH, item.path));
            AndroidImagePicker.getInstance().notifyPicked(items);
        }
        finish();
    }

    private void finishWithBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK);
            AndroidImagePicker.getInstance().notifyCropped(bitmap, 1f);
        }
        finish();
    }

    /** A file: URI gives its path; other URIs are copied into the cache folder. */
    private ImageItem toLocalFile(Uri uri) {
        if (uri == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return new ImageItem(file.getAbsolutePath(), file.getName(), now);
        }
        String name = displayName(uri);
        File dir = new File(getCacheDir(), "imagepicker");
        dir.mkdirs();
        File target = new File(dir, now + "_" + name);
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | SecurityException e) {
            target.delete();
            return null;
        }
        return new ImageItem(target.getAbsolutePath(), name, now);
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0).replace('/', '_');
            }
        } catch (RuntimeException ignored) {
            // falls back to the last path segment
        }
        String last = uri.getLastPathSegment();
        return last == null ? "picked" : last.replace('/', '_');
    }

    /** The centre square of the picked image (or camera thumbnail), scaled to cropSize when that is set. */
    private Bitmap cropSquare(Intent data) {
        Bitmap source = null;
        try {
            Object shot = data.getExtras() == null ? null : data.getExtras().get("data");
            if (shot instanceof Bitmap) {
                source = (Bitmap) shot;
            } else if (data.getData() != null) {
                source = decodeSampled(data.getData());
            }
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return null;
        }
        if (source == null) {
            return null;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        if (cropSize > 0 && cropSize != side) {
            square = Bitmap.createScaledBitmap(square, cropSize, cropSize, true);
        }
        return square;
    }

    private Bitmap decodeSampled(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int target = cropSize > 0 ? cropSize : 1024;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.min(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= target) {
            options.inSampleSize *= 2;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
