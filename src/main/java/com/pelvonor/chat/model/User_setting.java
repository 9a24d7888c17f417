/*
 * Holds one user's settings as eleven int fields, each with a getter and a setter that read or
 * store it unchanged. The fields carry no access modifier, so classes in com.pelvonor.chat.model
 * can read and write them directly, bypassing the accessors.
 */
package com.pelvonor.chat.model;

public class User_setting {
    /**
     * Every setting starts at 0 when the object is created and keeps that value until its setter
     * or same-package code changes it. No setter checks its argument, so any int, negative ones
     * included, is stored as given.
     */
    int video_online;
    int voice_online;
    int voice_notice;
    int vibration_notice;
    int show_send_gift_log;
    int show_gift_log;
    int show_inviter;
    int show_location;
    int show_income;
    int gift_push;
    int accept_invite;

    /**
     * Getters return the stored value as is, so a setting never set reads 0 rather than signalling
     * that it is absent.
     */
    public int getVideo_online() {
        return video_online;
    }

    public void setVideo_online(int video_online) {
        this.video_online = video_online;
    }

    public int getVoice_online() {
        return voice_online;
    }

    public void setVoice_online(int voice_online) {
        this.voice_online = voice_online;
    }

    public int getVoice_notice() {
        return voice_notice;
    }

    public void setVoice_notice(int voice_notice) {
        this.voice_notice = voice_notice;
    }

    public int getVibration_notice() {
        return vibration_notice;
    }

    public void setVibration_notice(int vibration_notice) {
        this.vibration_notice = vibration_notice;
    }

    public int getShow_send_gift_log() {
        return show_send_gift_log;
    }

    public void setShow_send_gift_log(int show_send_gift_log) {
        this.show_send_gift_log = show_send_gift_log;
    }

    public int getShow_gift_log() {
        return show_gift_log;
    }

    public void setShow_gift_log(int show_gift_log) {
        this.show_gift_log = show_gift_log;
    }

    public int getShow_inviter() {
        return show_inviter;
    }

    public void setShow_inviter(int show_inviter) {
        this.show_inviter = show_inviter;
    }

    public int getShow_location() {
        return show_location;
    }

    public void setShow_location(int show_location) {
        this.show_location = show_location;
    }

    public int getShow_income() {
        return show_income;
    }

    public void setShow_income(int show_income) {
        this.show_income = show_income;
    }

    public int getGift_push() {
        return gift_push;
    }

    public void setGift_push(int gift_push) {
        this.gift_push = gift_push;
    }

    public int getAccept_invite() {
        return accept_invite;
    }

    public void setAccept_invite(int accept_invite) {
        this.accept_invite = accept_invite;
    }
}
