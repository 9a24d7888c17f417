package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * The room's current wish (slot machine): wid identifies it, progress and status change as gifts
 * arrive.
 */
public class Wish implements Serializable {

    public int wid;
    public int progress;
    public int status;

    public int getWid() {
        return wid;
    }

    public void setWid(int wid) {
        this.wid = wid;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
