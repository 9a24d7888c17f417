package com.pelvonor.chat.db.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * 数据库表
 * 搜索历史表: one searched text. The text is the primary key, so searching the same text again
 * updates its row instead of adding a second one.
 */
public class SearchHistory extends RealmObject {

    @PrimaryKey
    private String name;        //搜索内容
    private long timestamp;     //搜索时间

    public SearchHistory() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
