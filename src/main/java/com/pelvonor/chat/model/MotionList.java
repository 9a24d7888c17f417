package com.pelvonor.chat.model;

import java.util.List;

/**
 * The motions (animated emotes) a user on the mic can play ("motion_list").
 */
public class MotionList {

    public static final String REQUEST_CODE = "motion_list";

    private List<MotionItem> motion_list;

    public List<MotionItem> getMotion_list() {
        return motion_list;
    }

    public void setMotion_list(List<MotionItem> motion_list) {
        this.motion_list = motion_list;
    }

    /**
     * A motion; the app reads no field of it itself.
     */
    public static class MotionItem {
    }
}
