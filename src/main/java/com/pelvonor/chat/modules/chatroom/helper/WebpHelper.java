/*
 * Resolves a webp URL to a local file path and reports it through a listener. A cached copy in the
 * image cache directory, named by the md5_code of the URL, is returned at once; otherwise the file
 * is downloaded under that same name, so the next request finds it. getWebp does the cache lookup
 * and downLoadWebp wraps it with the OkHttpUtils download.
 */
package com.pelvonor.chat.modules.chatroom.helper;

import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.utils.OtherUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.Call;

/**
 * Webp download
 */

public class WebpHelper {

    private static WebpHelper instance;

    /**
     * Created lazily on the first call, with no locking.
     */
    public static WebpHelper getInstance() {
        if (instance == null) {
            instance = new WebpHelper();
        }
        return instance;
    }

    /**
     * A null listener makes the call a no-op; a null URL, or any exception while checking the
     * cache or starting the download, calls fail. A cache hit calls downloadSuccess before this
     * method returns, while a download reports later through the FileCallBack.
     */
    public void downLoadWebp(final String webpUrl, final OnDownLoadWebpListener listener) {
        if (null == listener) {
            return;
        }
        if (null == webpUrl) {
            listener.fail();
            return;
        }
        String cacheFilePath = null;
        try {
            cacheFilePath = getWebp(webpUrl);
            if (null != cacheFilePath) {
                listener.downloadSuccess(cacheFilePath);
            } else {
                // The file is named from the original webpUrl while the request goes to the URL
                // from OtherUtils.getFileUrl, so the stored name matches what getWebp looks for.
                String url = OtherUtils.getFileUrl(webpUrl);
                OkHttpUtils.get().url(url).build().execute(new FileCallBack(AppHelper.getLBImgCachePathDir(), OtherUtils.md5_code(webpUrl)) {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        listener.fail();
                    }

                    @Override
                    public void onResponse(File file, int i) {
                        listener.downloadSuccess(file.getAbsolutePath());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.fail();
        }
    }

    private String getWebp(String webpUrl) {
        if (null == webpUrl) {
            return null;
        }
        // Returning null sends the caller to download: no SD card, a missing cache directory, an
        // absent file or one that can't be opened all end here or below.
        if (!OtherUtils.existSD()) {
            return null;
        }
        File file = new File(AppHelper.getLBImgCachePathDir());
        if (!file.exists() || !file.isDirectory()) {
            return null;
        }
        File imageFile = new File(file + File.separator + OtherUtils.md5_code(webpUrl));
        if (imageFile.exists()) {
            FileInputStream fis = null;
            try {
                // The stream is opened only to confirm the file can be read, and is closed in
                // finally.
                fis = new FileInputStream(imageFile);
                return imageFile.getAbsolutePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    public interface OnDownLoadWebpListener {
        void downloadSuccess(String webpPath);

        void fail();
    }

}
