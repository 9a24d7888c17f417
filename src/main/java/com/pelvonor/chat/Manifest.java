/*
 * Holds custom permission name strings in a nested permission class, shaped like Android's
 * Manifest.permission.
 */
package com.pelvonor.chat;

public final class Manifest {
    public final static class permission {
        public static final String MIPUSH_RECEIVE = "com.yixin.qingshu.permission.MIPUSH_RECEIVE";
        public static final String RECEIVE_MSG = "com.yixin.qingshu.permission.RECEIVE_MSG";
    }
}
