package com.pelvonor.chat.modules.chatroom.helper;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.common.http.HttpDns;
import com.pelvonor.common.log.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Resource files of gift effects (the beauty camera's stickers shown on a video when a gift
 * arrives), downloaded from the asset host into the "resource" folder of the root cache folder.
 *
 * The list of resources is the server's {@code download_data} (user/info), kept by
 * PreferenceManager.getGiftFileInfo(): a JSON array of entries
 * <pre>
 * [{"id": "75", "name": "heart_rain", "file": "gift/effect/heart_rain.zip"}, ...]
 * </pre>
 * where id is the gift id, name the effect's sticker name and file its path on the asset host.
 * The list is read again on every call, so a new download_data takes effect at once.
 *
 * Downloads run one at a time on a background thread. A file is written under a temporary name
 * and renamed when complete, so a file that exists is whole.
 */
public class ResourceHelper {

    private static final String TAG = "ResourceHelper";
    private static final String RESOURCE_DIR = "resource";

    /**
     * Told on the main thread whether a resource file is ready.
     */
    public interface IDownloadRes {
        /** The file is on the device. */
        void DownloadFinish();

        /** The gift has no resource, or its file could not be downloaded. */
        void DownloadError();
    }

    private static class SingletonHolder {
        private static final ResourceHelper INSTANCE = new ResourceHelper();
    }

    public static ResourceHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "resource-download"));
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient.Builder()
            .dns(HttpDns.getInstance())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private ResourceHelper() {
    }

    /**
     * Downloads, in the background, every listed resource whose file is not on the device yet.
     * Returns at once.
     */
    public void DownloadAllResourceFile() {
        executor.execute(() -> {
            for (Resource resource : readResources().values()) {
                if (!localFile(resource).exists()) {
                    download(resource);
                }
            }
        });
    }

    /**
     * Makes sure the resource of one gift is on the device, downloading it when needed, and tells
     * the listener on the main thread.
     *
     * @param id the gift id
     */
    public void checkOneResourceFile(final String id, final IDownloadRes listener) {
        executor.execute(() -> {
            Resource resource = readResources().get(id);
            boolean ready = resource != null && (localFile(resource).exists() || download(resource));
            if (listener != null) {
                mainHandler.post(() -> {
                    if (ready) {
                        listener.DownloadFinish();
                    } else {
                        listener.DownloadError();
                    }
                });
            }
        });
    }

    /**
     * The sticker name of a gift's effect, or "" when the gift has none.
     */
    public String getEffectName(int giftId) {
        Resource resource = readResources().get(String.valueOf(giftId));
        return resource == null ? "" : resource.name;
    }

    private static final class Resource {
        final String id;
        final String name;
        final String file;

        Resource(String id, String name, String file) {
            this.id = id;
            this.name = name;
            this.file = file;
        }
    }

    /** The listed resources by gift id; empty when download_data is absent or unreadable. */
    private static Map<String, Resource> readResources() {
        Map<String, Resource> resources = new LinkedHashMap<>();
        String text = PreferenceManager.getInstance().getGiftFileInfo();
        if (TextUtils.isEmpty(text) || text.trim().isEmpty()) {
            return resources;
        }
        try {
            JSONArray array = new JSONArray(text.trim());
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                String id = entry.optString("id", "");
                String file = entry.optString("file", "");
                if (id.isEmpty() || file.isEmpty()) {
                    continue;
                }
                resources.put(id, new Resource(id, entry.optString("name", ""), file));
            }
        } catch (JSONException e) {
            Log.w(TAG, "download_data is not a list of resources: " + e.getMessage());
        }
        return resources;
    }

    /** Where a resource is kept: the resource folder, gift id, "_", the file's own name. */
    private static File localFile(Resource resource) {
        File dir = new File(AppHelper.getLBRootCachePathDir(), RESOURCE_DIR);
        String file = resource.file;
        int slash = file.lastIndexOf('/');
        String name = slash >= 0 ? file.substring(slash + 1) : file;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return new File(dir, resource.id + "_" + name);
    }

    /** Downloads one resource on the calling thread; true when its file is now complete. */
    private boolean download(Resource resource) {
        File target = localFile(resource);
        File dir = target.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
            return false;
        }
        File temp = new File(target.getPath() + ".tmp");
        String url = OtherUtils.getFileUrl(resource.file);
        try {
            Request request = new Request.Builder().url(url).build();
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    Log.w(TAG, "resource " + url + " answered " + response.code());
                    return false;
                }
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            if (!temp.renameTo(target)) {
                Log.w(TAG, "cannot rename " + temp + " to " + target);
                temp.delete();
                return false;
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "resource " + url + " not downloaded: " + e.getMessage());
            temp.delete();
            return false;
        }
    }
}
