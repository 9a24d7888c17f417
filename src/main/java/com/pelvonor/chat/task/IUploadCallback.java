package com.pelvonor.chat.task;

import com.pelvonor.chat.db.models.UploadFile;

import java.util.ArrayList;

/**
 * Result of an upload task run by UploadTaskManager.
 */
public interface IUploadCallback {

    /**
     * All files of the task were uploaded.
     *
     * @param taskId           id of the task
     * @param fileUploadedList the uploaded files, each with its server file name
     */
    void onSuccess(int taskId, ArrayList<UploadFile> fileUploadedList);

    /**
     * The task failed.
     *
     * @param taskId      id of the task
     * @param completeNum number of files uploaded before the failure
     * @param failureNum  number of files that failed
     */
    void onFailure(int taskId, int completeNum, int failureNum);
}
