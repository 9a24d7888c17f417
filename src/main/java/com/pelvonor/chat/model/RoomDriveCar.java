/*
 * Serializable description of a car used in a room, combining the car's media (image, animation,
 * sound with their durations) with price, activity state and owner data such as nickname, avatar,
 * wealth level, VIP data and ward data. Instances are built either by a parser or by
 * MyCar.LimoBean.toRoomDriveCar, which fills only the media and identity fields. Equality and
 * hashing use only id.
 */
package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * Serializable covers every field, so an instance can be written out only if the Ward_data and
 * Vip_data objects it holds are serializable too; otherwise writing throws
 * NotSerializableException.
 */
public class RoomDriveCar implements Serializable {

    private String id;
    private String name;
    private String price;
    private String image;
    private String animation_android;
    private String sound;
    /**
     * The animation length is a long, but sound_time is a String, so the two durations need
     * different handling before they can be compared.
     */
    private long animation_android_time;
    private String sound_time;
    private String active;
    /**
     * rest is a long and is stored as set, with no range check.
     */
    private long rest;
    private Ward_data ward_data;
    private String nickname;
    private String avatar;
    /**
     * An int here, while FriendListBean stores wealth_level as Object.
     */
    private int wealth_level;
    private Vip_data vip_data;
    private String expensive;
    private String ride;
    private String coins;
    private String days;
    private String effect_pic;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAnimation_android() {
        return animation_android;
    }

    public void setAnimation_android(String animation_android) {
        this.animation_android = animation_android;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public long getAnimation_android_time() {
        return animation_android_time;
    }

    public void setAnimation_android_time(long animation_android_time) {
        this.animation_android_time = animation_android_time;
    }

    public String getSound_time() {
        return sound_time;
    }

    public void setSound_time(String sound_time) {
        this.sound_time = sound_time;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public long getRest() {
        return rest;
    }

    public void setRest(long rest) {
        this.rest = rest;
    }

    public Ward_data getWard_data() {
        return ward_data;
    }

    public void setWard_data(Ward_data ward_data) {
        this.ward_data = ward_data;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getWealth_level() {
        return wealth_level;
    }

    public void setWealth_level(int wealth_level) {
        this.wealth_level = wealth_level;
    }

    public Vip_data getVip_data() {
        return vip_data;
    }

    public void setVip_data(Vip_data vip_data) {
        this.vip_data = vip_data;
    }

    public String getExpensive() {
        return expensive;
    }

    public void setExpensive(String expensive) {
        this.expensive = expensive;
    }

    public String getRide() {
        return ride;
    }

    public void setRide(String ride) {
        this.ride = ride;
    }

    public String getCoins() {
        return coins;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public String getEffect_pic() {
        return effect_pic;
    }

    public void setEffect_pic(String effect_pic) {
        this.effect_pic = effect_pic;
    }

    /**
     * Equal when the ids match, ignoring price, owner and every other field. For example, a car
     * with id "7" and price "100" equals one with id "7" and price "200", so a HashSet keeps only
     * one. equals reads this.id directly, while hashCode returns 0 for a null id so that hashing
     * alone does not fail.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof RoomDriveCar)
            return id.equals(((RoomDriveCar) o).getId());
        return false;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

}
