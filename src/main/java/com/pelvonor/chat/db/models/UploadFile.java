package com.pelvonor.chat.db.models;

import io.realm.RealmObject;

/**
 * 数据库表
 * 上传文件表: one file of an upload task, the local file and the name it was stored under on the
 * file server.
 */
public class UploadFile extends RealmObject {

    private String local_path;  //本地文件路径
    private String file_name;   //上传后的文件名

    public UploadFile() {
    }

    public String getLocal_path() {
        return local_path;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }
}
