package com.pelvonor.chat.modules.avchat.manager;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The facts of the one-to-one call in progress, kept by AVChatController for the call screen and
 * for {@link AVChatManager}: who called whom, whether it is a video or a voice call, where it was
 * started from, and the call screen itself.
 * <p>
 * The caller is the host: {@link #getHostId()} is the caller's uid and {@link #getIdentifier()} the
 * uid of the called user, on both sides of the call. So the other party is getIdentifier() for the
 * host and getHostId() for the called side.
 */
public class AVChatHelper {

    /** {@link #getChatType()} of a voice call (av_chat_type 0 of the call records). */
    public static final int CHAT_TYPE_AUDIO = 0;
    /** {@link #getChatType()} of a video call. */
    public static final int CHAT_TYPE_VIDEO = 1;

    private boolean host;
    private String hostId = "";
    private String identifier = "";
    private int chatType = CHAT_TYPE_VIDEO;
    private String created_from = "";
    private boolean man;
    private WeakReference<Activity> activity;

    /**
     * Whether the current user started the call.
     */
    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    /**
     * Uid of the caller.
     */
    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId == null ? "" : hostId;
    }

    /**
     * Uid of the called user.
     */
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier == null ? "" : identifier;
    }

    /**
     * {@link #CHAT_TYPE_AUDIO} or {@link #CHAT_TYPE_VIDEO}.
     */
    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public boolean isVideo() {
        return chatType == CHAT_TYPE_VIDEO;
    }

    /**
     * Where the call was started (a CreateInType value such as "dating", or "room"); "" when
     * unknown.
     */
    public String getCreated_from() {
        return created_from;
    }

    public void setCreated_from(String created_from) {
        this.created_from = created_from == null ? "" : created_from;
    }

    /**
     * Whether the other party is a man (gender 1); set by the call screen from the profile.
     */
    public boolean isMan() {
        return man;
    }

    public void setMan(boolean man) {
        this.man = man;
    }

    /**
     * The call screen, or null when none is open.
     */
    public Activity getActivity() {
        return activity == null ? null : activity.get();
    }

    public void setActivity(Activity activity) {
        this.activity = activity == null ? null : new WeakReference<>(activity);
    }

    /**
     * Uid of the other party of the call.
     */
    public String getOtherId() {
        return host ? identifier : hostId;
    }
}
