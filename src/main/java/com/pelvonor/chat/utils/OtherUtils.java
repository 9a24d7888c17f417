package com.pelvonor.chat.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.common.image.LoadImgListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Grab bag of static helpers: sizes and screen metrics, number/time formatting, server file
 * URLs, image display, keyboard, clipboard, status bar, package and device queries.
 */
public class OtherUtils {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String TIM_PACKAGE = "com.tencent.tim";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private OtherUtils() {
    }

    // ---------------------------------------------------------------------------------------
    // Sizes and screen
    // ---------------------------------------------------------------------------------------

    /**
     * dp to px with the system density, rounded. Needs no Context, so it works in field
     * initialisers. For example 16dp at density 3 gives 48.
     */
    public static int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()));
    }

    /** sp to px with the system font scale, rounded. */
    public static int sp2px(float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                Resources.getSystem().getDisplayMetrics()));
    }

    public static int getScreenWidth(Context context) {
        return resources(context).getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return resources(context).getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return ScreenUtil.getStatusBarHeight(context);
    }

    /**
     * The framework's navigation_bar_height dimen, whether or not the bar is showing at the
     * moment (callers compare layout changes against it); 0 when the dimen is absent.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources res = resources(context);
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    private static Resources resources(Context context) {
        if (context != null) {
            return context.getResources();
        }
        if (MyApplication.applicationContext != null) {
            return MyApplication.applicationContext.getResources();
        }
        return Resources.getSystem();
    }

    // ---------------------------------------------------------------------------------------
    // Number, money and time formatting
    // ---------------------------------------------------------------------------------------

    /** Two digits at least: 5 gives "05", 12 gives "12". */
    public static String format2Num(long num) {
        return String.format(Locale.US, "%02d", num);
    }

    /** Thousands separators: 1234567 gives "1,234,567". */
    public static String format3Num(long num) {
        return String.format(Locale.US, "%,d", num);
    }

    public static String format3Num(int num) {
        return format3Num((long) num);
    }

    /**
     * Thousands separators on a number held in a string: "1234567" gives "1,234,567" and
     * "12345.50" gives "12,345.50" (the fraction is kept as written). Text that is not a plain
     * number comes back unchanged; null gives "".
     */
    public static String format3Num(String num) {
        if (num == null) {
            return "";
        }
        String s = num.trim();
        if (!s.matches("-?\\d+(\\.\\d+)?")) {
            return num;
        }
        int dot = s.indexOf('.');
        String intPart = dot >= 0 ? s.substring(0, dot) : s;
        String fraction = dot >= 0 ? s.substring(dot) : "";
        String sign = s.startsWith("-") ? "-" : "";
        return sign + String.format(Locale.US, "%,d", new BigInteger(intPart).abs()) + fraction;
    }

    /**
     * Money with thousands separators and two decimals: "1234.5" gives "1,234.50". Text that
     * is not a number comes back unchanged; null gives "0.00".
     */
    public static String defaultformatMoney(String money) {
        if (money == null || money.trim().isEmpty()) {
            return "0.00";
        }
        try {
            BigDecimal value = new BigDecimal(money.trim());
            DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
            return format.format(value);
        } catch (NumberFormatException e) {
            return money;
        }
    }

    /** Sum of the first length entries of the array. */
    public static int sumArray(int[] array, int length) {
        int sum = 0;
        if (array == null) {
            return 0;
        }
        int n = Math.min(length, array.length);
        for (int i = 0; i < n; i++) {
            sum += array[i];
        }
        return sum;
    }

    /** A duration in seconds as "HH:mm:ss": 3725 gives "01:02:05". Negative counts as 0. */
    public static String getTimeStr(long seconds) {
        long s = Math.max(0, seconds);
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    /**
     * A duration in seconds as "mm:ss" (65 gives "01:05"), or "H:mm:ss" from one hour on (3725
     * gives "1:02:05"). Negative counts as 0.
     */
    public static String getTimeStr2(long seconds) {
        long s = Math.max(0, seconds);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /** Date and time to the minute: "2021-03-08 14:05". */
    public static String dateToDateHour(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
    }

    /** Lower-case hex MD5 of the UTF-8 bytes (32 characters). Null hashes as "". */
    public static String md5_code(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                int v = b & 0xff;
                if (v < 0x10) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(v));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Server file URLs
    // ---------------------------------------------------------------------------------------

    /**
     * Full URL of a file stored on the asset host (ApiUtils.getAssetHost()). Values that are
     * already absolute (http, https, file, content, res, asset schemes) are returned unchanged; a
     * relative name is joined to the host with exactly one "/". Null or empty gives "".
     */
    public static String getFileUrl(String filename) {
        return joinHost(ApiUtils.getAssetHost(), filename);
    }

    /**
     * Full URL of a file stored on the file domain (ApiUtils.getFileDomain()), used for audio and
     * video. Same rules as getFileUrl.
     */
    public static String getFileDomainUrl(String filename) {
        return joinHost(ApiUtils.getFileDomain(), filename);
    }

    /**
     * URL of a resized copy of an image on the asset host, one third of the screen wide, through
     * the storage's image processing query ("?x-oss-process=image/resize,w_N"). A URL that already
     * carries a query is returned as getFileUrl gives it.
     */
    public static String getThumbFilename(String filename) {
        String url = getFileUrl(filename);
        if (url.isEmpty() || url.contains("?") || !url.startsWith("http")) {
            return url;
        }
        int width = Math.max(1, Resources.getSystem().getDisplayMetrics().widthPixels / 3);
        return url + "?x-oss-process=image/resize,w_" + width;
    }

    /** URL of an ad's banner image: its content is the image file, resolved like getFileUrl. */
    public static String getIv(String content) {
        return getFileUrl(content == null ? null : content.trim());
    }

    private static String joinHost(String host, String filename) {
        if (filename == null || filename.isEmpty()) {
            return "";
        }
        if (isAbsoluteUri(filename)) {
            return filename;
        }
        if (host == null || host.isEmpty()) {
            return filename;
        }
        boolean hostSlash = host.endsWith("/");
        boolean nameSlash = filename.startsWith("/");
        if (hostSlash && nameSlash) {
            return host + filename.substring(1);
        }
        if (!hostSlash && !nameSlash) {
            return host + "/" + filename;
        }
        return host + filename;
    }

    private static boolean isAbsoluteUri(String s) {
        String lower = s.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://")
                || lower.startsWith("file://") || lower.startsWith("content://")
                || lower.startsWith("res://") || lower.startsWith("asset://")
                || lower.startsWith("data:");
    }

    // ---------------------------------------------------------------------------------------
    // Images
    // ---------------------------------------------------------------------------------------

    public static void displayImage(Context context, String url, ImageView imageView) {
        displayImage(context, url, imageView, 0);
    }

    /**
     * Shows a server image (resolved with getFileUrl) in the view. A SimpleDraweeView loads it
     * through Fresco (animations play); any other ImageView through Universal Image Loader with
     * memory and disk caching. defaultRes (a drawable or color, 0 for none) is shown while loading,
     * when the URL is empty and when the load fails.
     */
    public static void displayImage(Context context, String url, ImageView imageView, int defaultRes) {
        if (imageView == null) {
            return;
        }
        String fullUrl = getFileUrl(url);
        if (imageView instanceof SimpleDraweeView) {
            SimpleDraweeView draweeView = (SimpleDraweeView) imageView;
            if (defaultRes != 0) {
                draweeView.getHierarchy().setPlaceholderImage(defaultRes);
                draweeView.getHierarchy().setFailureImage(defaultRes);
            }
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(fullUrl.isEmpty() ? null : Uri.parse(fullUrl))
                    .setAutoPlayAnimations(true)
                    .setOldController(draweeView.getController())
                    .build();
            draweeView.setController(controller);
            return;
        }
        if (fullUrl.isEmpty()) {
            if (defaultRes != 0) {
                imageView.setImageResource(defaultRes);
            }
            return;
        }
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true);
        if (defaultRes != 0) {
            options.showImageOnLoading(defaultRes)
                    .showImageForEmptyUri(defaultRes)
                    .showImageOnFail(defaultRes);
        }
        universalImageLoader(context).displayImage(fullUrl, imageView, options.build());
    }

    /** Shows a drawable resource; in a SimpleDraweeView through Fresco, so animated images play. */
    public static void displayDrawable(Context context, ImageView imageView, int resId) {
        if (imageView == null) {
            return;
        }
        if (imageView instanceof SimpleDraweeView) {
            SimpleDraweeView draweeView = (SimpleDraweeView) imageView;
            Uri uri = new Uri.Builder()
                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                    .path(String.valueOf(resId))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true)
                    .setOldController(draweeView.getController())
                    .build();
            draweeView.setController(controller);
        } else {
            imageView.setImageResource(resId);
        }
    }

    /**
     * Loads a server image (resolved with getFileUrl) and reports to the listener, on the main
     * thread, with the decoded bitmap on completion. With an imageView the image is also shown in
     * it; with null it is only decoded.
     */
    public static void loadImage(Context context, String url, ImageView imageView, final LoadImgListener listener) {
        String fullUrl = getFileUrl(url);
        if (fullUrl.isEmpty()) {
            // Nothing to load: reported as a failure, never as a completion without a bitmap.
            if (listener != null) {
                listener.onLoadingFailed(url, imageView);
            }
            return;
        }
        ImageLoadingListener loadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (listener != null) {
                    listener.onLoadingStarted(imageUri, view);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (listener != null) {
                    listener.onLoadingFailed(imageUri, view);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (listener != null) {
                    listener.onLoadingComplete(imageUri, view, loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (listener != null) {
                    listener.onLoadingCancelled(imageUri, view);
                }
            }
        };
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoader loader = universalImageLoader(context);
        if (imageView != null) {
            loader.displayImage(fullUrl, imageView, options, loadingListener);
        } else {
            loader.loadImage(fullUrl, options, loadingListener);
        }
    }

    /** The Universal Image Loader instance, set up with defaults if the app has not done it yet. */
    private static ImageLoader universalImageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            Context appContext = context != null ? context.getApplicationContext() : MyApplication.applicationContext;
            loader.init(ImageLoaderConfiguration.createDefault(appContext));
        }
        return loader;
    }

    /**
     * Saves the bitmap as a JPEG in the shared Pictures folder (a sub-folder named after the app)
     * so it shows in the gallery. Returns true when the file was written.
     */
    public static boolean saveImageToGallery(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        Context ctx = context != null ? context.getApplicationContext() : MyApplication.applicationContext;
        if (ctx == null) {
            return false;
        }
        String folder = String.valueOf(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()));
        String fileName = System.currentTimeMillis() + ".jpg";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = ctx.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folder);
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    resolver.delete(uri, null, null);
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                resolver.delete(uri, null, null);
                return false;
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return true;
        }

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return false;
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        MediaScannerConnection.scanFile(ctx, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        return true;
    }

    /**
     * A short centred toast with an icon above the text, built in code (dark rounded card,
     * white text).
     */
    public static void showToastwithPic(Context context, int imageRes, String text) {
        Context ctx = context != null ? context.getApplicationContext() : MyApplication.applicationContext;
        if (ctx == null) {
            return;
        }
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(dpToPx(8));
        layout.setBackground(background);

        ImageView imageView = new ImageView(ctx);
        imageView.setImageResource(imageRes);
        layout.addView(imageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView textView = new TextView(ctx);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dpToPx(8);
        layout.addView(textView, textParams);

        Toast toast = new Toast(ctx);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // ---------------------------------------------------------------------------------------
    // Keyboard, clipboard, windows
    // ---------------------------------------------------------------------------------------

    public static void hideSoftInputFromWindow(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Focuses the view and raises the keyboard for it (retried once after layout if refused). */
    public static void showSoftInputFromWindow(final View view) {
        if (view == null) {
            return;
        }
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (!imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.requestFocus();
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    /**
     * Whether the soft keyboard covers the window holding the view: the visible frame ends more
     * than a sixth of the root view's height above its bottom.
     */
    public static boolean isShowSoftInput(View view) {
        if (view == null) {
            return false;
        }
        View root = view.getRootView();
        Rect rect = new Rect();
        root.getWindowVisibleDisplayFrame(rect);
        int rootHeight = root.getHeight();
        if (rootHeight <= 0) {
            return false;
        }
        int covered = rootHeight - rect.bottom;
        return covered > rootHeight / 6;
    }

    public static void copyToClipboard(Context context, String text) {
        Context ctx = context != null ? context : MyApplication.applicationContext;
        if (ctx == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
        }
    }

    /** The Activity behind a (possibly wrapped) Context, or null when there is none. */
    public static Activity scanForActivity(Context context) {
        Context ctx = context;
        while (ctx != null) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            if (ctx instanceof ContextWrapper) {
                Context base = ((ContextWrapper) ctx).getBaseContext();
                if (base == ctx) {
                    return null;
                }
                ctx = base;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Status-bar icon colour: dark icons (for a light background) when dark is true, white icons
     * otherwise. From Android 6.0; does nothing for a null activity.
     */
    public static void updateStatusBarIconStyle(Activity activity, boolean dark) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Status bar of a window (for example a full-screen dialog): with transparent the content is
     * laid out behind a transparent status bar; lightContent selects white icons, otherwise dark
     * icons (Android 6.0+).
     */
    public static void setStatusBarStyle(Window window, boolean transparent, boolean lightContent) {
        if (window == null) {
            return;
        }
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (transparent) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (lightContent) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }
        decor.setSystemUiVisibility(flags);
    }

    // ---------------------------------------------------------------------------------------
    // Files and other apps
    // ---------------------------------------------------------------------------------------

    /**
     * Opens a local file with the app that handles its type (an .apk starts the installer).
     * From Android 7.0 the file is shared through the FileProvider with authority
     * "<package>.fileprovider".
     */
    public static void openFile(Context context, File file) {
        if (context == null || file == null || !file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (RuntimeException e) {
                // No provider declared for this authority.
                e.printStackTrace();
                uri = Uri.fromFile(file);
            }
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, getMimeType(file));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // A file:// URI is refused from Android 7.0 on.
            e.printStackTrace();
        }
    }

    private static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        if ("apk".equals(ext)) {
            return APK_MIME;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "*/*";
    }

    /** True when the external storage is mounted read-write. */
    public static boolean existSD() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether QQ (or TIM, which opens the same chat links) is installed. */
    public static boolean isQQInstall(Context context) {
        Context ctx = context != null ? context : MyApplication.applicationContext;
        if (ctx == null) {
            return false;
        }
        PackageManager pm = ctx.getPackageManager();
        return isInstalled(pm, QQ_PACKAGE) || isInstalled(pm, TIM_PACKAGE);
    }

    private static boolean isInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a QQ chat with the given QQ number (customer service). Without QQ installed a toast
     * asks the user to install it.
     */
    public static void openQQ(Context context, String qq) {
        if (context == null || TextUtils.isEmpty(qq)) {
            return;
        }
        if (!isQQInstall(context)) {
            ToastUtils.getInstance().showToast("请安装QQ客户端");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq.trim()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.getInstance().showToast("请安装QQ客户端");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Package and device
    // ---------------------------------------------------------------------------------------

    /** This app's version code, 0 when it cannot be read. */
    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return (int) info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /** This app's version name, "" when it cannot be read. */
    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        Context ctx = context != null ? context : MyApplication.applicationContext;
        if (ctx == null) {
            return null;
        }
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Channel string packed into the APK as a META-INF entry: the content of "META-INF/channel"
     * (or of a "META-INF/channel_*" entry), or, for an empty "META-INF/channel_<name>" entry,
     * the part after "channel_". Null when the APK has no such entry.
     */
    public static String readChannel(Context context) {
        if (context == null) {
            return null;
        }
        String apkPath = context.getApplicationInfo().sourceDir;
        if (apkPath == null || !new File(apkPath).isFile()) {
            return null;
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apkPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!name.startsWith("META-INF/channel") || entry.isDirectory()) {
                    continue;
                }
                String content = readEntry(zipFile, entry);
                if (content != null && !content.isEmpty()) {
                    return content;
                }
                if (name.startsWith("META-INF/channel_")) {
                    String fromName = name.substring("META-INF/channel_".length()).trim();
                    if (!fromName.isEmpty()) {
                        return fromName;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    private static String readEntry(ZipFile zipFile, ZipEntry entry) throws IOException {
        try (InputStream in = zipFile.getInputStream(entry);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString().trim();
        }
    }

    /**
     * A device id built without permissions: 15 digits from the lengths of Build fields, mixed
     * with the hardware serial where the system still exposes it, as a UUID string. Stable for a
     * device model and firmware.
     */
    public static String getPsuedoUniqueID() {
        String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        String devIDShort = "35"
                + len(Build.BOARD) % 10
                + len(Build.BRAND) % 10
                + len(abi) % 10
                + len(Build.DEVICE) % 10
                + len(Build.DISPLAY) % 10
                + len(Build.HOST) % 10
                + len(Build.ID) % 10
                + len(Build.MANUFACTURER) % 10
                + len(Build.MODEL) % 10
                + len(Build.PRODUCT) % 10
                + len(Build.TAGS) % 10
                + len(Build.TYPE) % 10
                + len(Build.USER) % 10;
        String serial;
        try {
            Object value = Build.class.getField("SERIAL").get(null);
            serial = value != null ? value.toString() : "serial";
        } catch (Exception e) {
            serial = "serial";
        }
        return new UUID(devIDShort.hashCode(), serial.hashCode()).toString();
    }

    private static int len(String s) {
        return s == null ? 0 : s.length();
    }

    /** Whether this app's process is the foreground one. */
    public static boolean isAppOnForeground() {
        Context ctx = MyApplication.applicationContext;
        if (ctx == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = ctx.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (packageName.equals(process.processName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the component (an activity or activity-alias given by full class name) of this app
     * is disabled: disabled at run time, or left at its default and declared disabled in the
     * manifest. An unknown component counts as disabled.
     */
    public static boolean isComponentDisEnabled(String className) {
        Context ctx = MyApplication.applicationContext;
        if (ctx == null || className == null) {
            return false;
        }
        PackageManager pm = ctx.getPackageManager();
        ComponentName component = new ComponentName(ctx, className);
        int state;
        try {
            state = pm.getComponentEnabledSetting(component);
        } catch (IllegalArgumentException e) {
            return true;
        }
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            return true;
        }
        if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return false;
        }
        try {
            ActivityInfo info = pm.getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS);
            return !info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
