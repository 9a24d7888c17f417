package com.pelvonor.chat.task;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.common.http.HttpDns;
import com.pelvonor.common.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs upload tasks one after another on a background thread and reports each task's outcome to
 * its callback on the main thread.
 *
 * Uploading goes through the server's file sign route (ApiUtils.getApiFileSign()): a POST with
 * the form field {@code fileinfos}, the server file names joined with "|", answers
 * <pre>
 * {"status": "ok",
 *  "data": {"user/3f2a....jpg": 0, ...},               // 0: the server lacks the file, 1: it has it
 *  "urls": {"user/3f2a....jpg": "http://...", ...}}    // where to PUT each file it lacks
 * </pre>
 * and each missing file is then sent with an HTTP PUT of its bytes to its URL (a route without a
 * scheme is taken relative to the API host).
 */
public class UploadTaskManager {

    private static final String TAG = "UploadTaskManager";

    private static class SingletonHolder {
        private static final UploadTaskManager INSTANCE = new UploadTaskManager();
    }

    public static UploadTaskManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "upload-task"));
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger nextTaskId = new AtomicInteger(1);
    private final OkHttpClient client = new OkHttpClient.Builder()
            .dns(HttpDns.getInstance())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private UploadTaskManager() {
    }

    /**
     * Queues the task. When it has run, the callback gets onSuccess with the uploaded files (each
     * with its local path and server file name), or onFailure with how many files were uploaded
     * and how many failed.
     */
    public void addTask(final UploadFileTask2 task, final IUploadCallback callback) {
        final int taskId = nextTaskId.getAndIncrement();
        executor.execute(() -> {
            UploadFileTask2.Result result = task.upload(this);
            mainHandler.post(() -> {
                if (callback == null) {
                    return;
                }
                if (result.failureNum > 0) {
                    callback.onFailure(taskId, result.uploaded.size(), result.failureNum);
                } else {
                    callback.onSuccess(taskId, result.uploaded);
                }
            });
        });
    }

    /**
     * Asks the sign route about the given server file names. Blocks; background threads only.
     *
     * @return the answer, whose status is "ok"
     * @throws IOException when the request fails or the server answers with an error
     */
    JSONObject sign(Collection<String> names) throws IOException {
        RequestBody form = new FormBody.Builder()
                .add("fileinfos", TextUtils.join("|", names))
                .build();
        Request request = new Request.Builder().url(ApiUtils.getApiFileSign()).post(form).build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("file sign answered " + response.code());
            }
            JSONObject answer = new JSONObject(body.string());
            if (!"ok".equals(answer.optString("status"))) {
                throw new IOException("file sign refused: " + answer.optString("err_code") + " " + answer.optString("err_msg"));
            }
            return answer;
        } catch (JSONException e) {
            throw new IOException("file sign answer is not JSON", e);
        }
    }

    /**
     * Whether the sign answer says the server already has the file.
     */
    static boolean isOnServer(JSONObject signAnswer, String name) {
        JSONObject data = signAnswer.optJSONObject("data");
        return data != null && data.optInt(name, 0) != 0;
    }

    /**
     * Sends the file to the URL the sign answer gives for its name. Blocks; background threads
     * only.
     *
     * @throws IOException when the answer has no URL for the name, or the upload fails
     */
    void put(JSONObject signAnswer, String name, File file) throws IOException {
        JSONObject urls = signAnswer.optJSONObject("urls");
        String url = urls == null ? "" : urls.optString(name, "");
        if (url.isEmpty()) {
            throw new IOException("no upload url for " + name);
        }
        if (!url.regionMatches(true, 0, "http", 0, 4)) {
            url = ApiUtils.getHost() + (url.startsWith("/") ? url.substring(1) : url);
        }
        RequestBody body = RequestBody.create(mediaTypeOf(file.getName()), file);
        Request request = new Request.Builder().url(url).put(body).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("upload of " + name + " answered " + response.code());
            }
        }
        Log.i(TAG, "uploaded " + file + " as " + name);
    }

    private static MediaType mediaTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        }
        return MediaType.parse(type != null ? type : "application/octet-stream");
    }
}
