/* Stand-in for Transferee (not served): shows a list of images full screen in a dialog with a ViewPager,
   loading each one (http(s), content/file URI or file path) on a background thread. */
package com.hitomi.tilibrary.transfer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Transferee {

    public interface OnTransfereeLongClickListener {
        void onLongClick(ImageView imageView, int pos);
    }

    private static final ExecutorService LOADER = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "transferee-loader");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TransferConfig config;
    private Dialog dialog;
    private int currentIndex;

    private Transferee(Context context) {
        this.context = context;
    }

    public static Transferee getDefault(Context context) {
        return new Transferee(context);
    }

    public Transferee apply(TransferConfig config) {
        this.config = config;
        return this;
    }

    public boolean isShown() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void show() {
        if (config == null || isShown() || config.sourceImageList.isEmpty()) {
            return;
        }
        final TransferConfig cfg = config;
        final int count = cfg.sourceImageList.size();
        currentIndex = Math.max(0, Math.min(cfg.nowThumbnailIndex, count - 1));

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);
        final ViewPager pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        pager.setOffscreenPageLimit(Math.max(1, cfg.offscreenPageLimit));
        root.addView(pager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (cfg.indexIndicator != null) {
            cfg.indexIndicator.attach(root);
            cfg.indexIndicator.onPageSelected(currentIndex, count);
        }

        final ImagePagerAdapter adapter = new ImagePagerAdapter(cfg);
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentIndex, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                if (cfg.indexIndicator != null) {
                    cfg.indexIndicator.onPageSelected(position, count);
                }
                Page page = adapter.pages.get(position);
                if (page != null) {
                    adapter.load(cfg, page);
                }
            }
        });

        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> adapter.closed = true);
        dialog.show();
    }

    private static class Page {
        final int position;
        final FrameLayout root;
        final ImageView image;
        View pie;
        boolean loadStarted;

        Page(int position, FrameLayout root, ImageView image) {
            this.position = position;
            this.root = root;
            this.image = image;
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {
        final TransferConfig cfg;
        final SparseArray<Page> pages = new SparseArray<>();
        boolean closed;

        ImagePagerAdapter(TransferConfig cfg) {
            this.cfg = cfg;
        }

        @Override
        public int getCount() {
            return cfg.sourceImageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((Page) object).root;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            FrameLayout root = new FrameLayout(container.getContext());
            final ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            root.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Page page = new Page(position, root, image);
            if (cfg.progressIndicator != null) {
                page.pie = cfg.progressIndicator.attach(root);
            }
            Drawable thumbnail = thumbnail(cfg, position);
            if (thumbnail != null) {
                image.setImageDrawable(thumbnail);
            } else if (cfg.missPlaceHolder != 0) {
                image.setImageResource(cfg.missPlaceHolder);
            }
            image.setOnClickListener(v -> dismiss());
            image.setOnLongClickListener(v -> {
                if (cfg.longClickListener != null) {
                    cfg.longClickListener.onLongClick(image, position);
                }
                return true;
            });
            container.addView(root);
            pages.put(position, page);
            if (!cfg.justLoadHitImage || position == currentIndex) {
                load(cfg, page);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(((Page) object).root);
            pages.remove(position);
        }

        private void load(final TransferConfig cfg, final Page page) {
            if (page.loadStarted) {
                return;
            }
            page.loadStarted = true;
            if (page.pie != null) {
                cfg.progressIndicator.onStart(page.pie);
            }
            final String source = cfg.sourceImageList.get(page.position);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            final int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
            LOADER.execute(() -> {
                Bitmap bitmap = null;
                try {
                    byte[] bytes = read(source, percent -> {
                        if (page.pie != null) {
                            mainHandler.post(() -> cfg.progressIndicator.onProgress(page.pie, percent));
                        }
                    });
                    bitmap = decode(bytes, maxSide);
                } catch (IOException | RuntimeException | OutOfMemoryError e) {
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                mainHandler.post(() -> {
                    if (page.pie != null) {
                        cfg.progressIndicator.onFinish(page.pie);
                    }
                    if (closed) {
                        return;
                    }
                    if (result != null) {
                        page.image.setImageBitmap(result);
                    } else if (cfg.errorPlaceHolder != 0) {
                        page.image.setImageResource(cfg.errorPlaceHolder);
                    }
                });
            });
        }
    }

    /** The thumbnail bitmap shown in the list row of the same index, when rows and images match one to one. */
    private Drawable thumbnail(TransferConfig cfg, int position) {
        RecyclerView list = cfg.recyclerView;
        if (list == null || cfg.imageId == 0 || list.getAdapter() == null
                || list.getAdapter().getItemCount() != cfg.sourceImageList.size()) {
            return null;
        }
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        View view = holder == null ? null : holder.itemView.findViewById(cfg.imageId);
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        }
        return null;
    }

    private interface ProgressSink {
        void onProgress(int percent);
    }

    private byte[] read(String source, ProgressSink sink) throws IOException {
        InputStream in;
        long total = -1;
        HttpURLConnection connection = null;
        if (source.startsWith("http://") || source.startsWith("https://")) {
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + source);
            }
            total = connection.getContentLengthLong();
            in = connection.getInputStream();
        } else if (source.contains("://")) {
            in = context.getContentResolver().openInputStream(Uri.parse(source));
            if (in == null) {
                throw new IOException("Cannot open " + source);
            }
        } else {
            in = new FileInputStream(source);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            long done = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        sink.onProgress(percent);
                    }
                }
            }
            return out.toByteArray();
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Bitmap decode(byte[] bytes, int maxSide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        while (maxSide > 0 && side / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
