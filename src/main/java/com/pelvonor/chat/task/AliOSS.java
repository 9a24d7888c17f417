package com.pelvonor.chat.task;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.pelvonor.common.log.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Puts single files on the file server under a given object key (e.g. the audio of a voice
 * message), with the OSS SDK's request, result and callback types.
 *
 * The file goes through the server's file sign route like UploadTaskManager's tasks: the key is
 * signed, then the file is sent with an HTTP PUT to the URL the answer gives (nothing is sent
 * when the server already has the key).
 */
public class AliOSS {

    private static final String TAG = "AliOSS";

    private static volatile AliOSS instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "ali-oss"));

    private AliOSS() {
    }

    /**
     * @param context any context; nothing of it is kept
     */
    public static AliOSS getInstance(Context context) {
        if (instance == null) {
            synchronized (AliOSS.class) {
                if (instance == null) {
                    instance = new AliOSS();
                }
            }
        }
        return instance;
    }

    /**
     * Uploads the file in the background. The callback runs on the upload thread: onSuccess with a
     * result of status 200, or onFailure with a ClientException saying why (the file is missing,
     * the sign request failed, or the upload failed) and no ServiceException.
     *
     * @param objectKey      the server file name, e.g. "temp/chat/audio/42/a.amr"
     * @param uploadFilePath the local file
     */
    public void asyncPutObjectFromFile(final String objectKey, final String uploadFilePath,
                                       final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        final PutObjectRequest request = new PutObjectRequest("", objectKey, uploadFilePath);
        executor.execute(() -> {
            File file = new File(uploadFilePath == null ? "" : uploadFilePath);
            if (!file.isFile()) {
                fail(callback, request, new ClientException("no file at " + uploadFilePath));
                return;
            }
            UploadTaskManager manager = UploadTaskManager.getInstance();
            JSONObject signAnswer;
            try {
                signAnswer = manager.sign(Collections.singletonList(objectKey));
            } catch (IOException e) {
                fail(callback, request, new ClientException("file sign failed: " + e.getMessage(), e));
                return;
            }
            try {
                if (!UploadTaskManager.isOnServer(signAnswer, objectKey)) {
                    manager.put(signAnswer, objectKey, file);
                }
            } catch (IOException e) {
                Log.w(TAG, "upload of " + objectKey + " failed: " + e.getMessage());
                fail(callback, request, new ClientException("upload failed: " + e.getMessage(), e));
                return;
            }
            PutObjectResult result = new PutObjectResult();
            result.setStatusCode(200);
            if (callback != null) {
                callback.onSuccess(request, result);
            }
        });
    }

    private static void fail(OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback,
                             PutObjectRequest request, ClientException clientException) {
        if (callback != null) {
            callback.onFailure(request, clientException, null);
        }
    }
}
