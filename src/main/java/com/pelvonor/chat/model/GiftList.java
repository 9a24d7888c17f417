/*
 * Holds the gift catalogue as a list of GiftItem entries. Each entry has identity, price, pack and
 * effect-media fields and several flags stored as int, which the is-methods turn into booleans.
 * Everything is a plain getter or setter with no validation, so the list and send_number stay null
 * until they are set.
 */
package com.pelvonor.chat.model;

import java.util.List;

public class GiftList {

    public static String REQUEST_CODE = "gift_list";

    private List<GiftItem> gift_list;

    public List<GiftItem> getGift_list() {
        return gift_list;
    }

    public void setGift_list(List<GiftItem> gift_list) {
        this.gift_list = gift_list;
    }

    /**
     * The combo, luck, star, fans, ward and active flags are ints, and each is-method returns true
     * only for exactly 1. For example, combo set to 1 gives isCombo() true, while 0, 2 or -1 all
     * give false.
     */
    public static class GiftItem {

        /**
         * Fields without a modifier are package-private, so other classes in this package can read
         * them directly, bypassing the accessors; the effect fields and send_number are private.
         */
        String filename;
        String id;
        String name;
        int price;
        int combo;
        int luck;
        int star;
        int number;
        String pack;
        String intro;
        /**
         * The counts offered for sending; null until setSend_number is called, and returned
         * without copying.
         */
        private List<Integer> send_number;
        private String effect_pic;
        private String effect_audio;
        /**
         * Stored as long, unlike the other numeric fields, which are int.
         */
        private long effect_length;
        int fans;
        int ward;
        int active;
        int type;

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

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

        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        public boolean isCombo() {
            return combo == 1;
        }

        public void setCombo(int combo) {
            this.combo = combo;
        }

        public boolean isLuck() {
            return luck == 1;
        }

        public void setLuck(int luck) {
            this.luck = luck;
        }

        public boolean isStar() {
            return star == 1;
        }

        public void setStar(int star) {
            this.star = star;
        }

        public int getNumber() {
            return number;
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public String getPack() {
            return pack;
        }

        public void setPack(String pack) {
            this.pack = pack;
        }

        public String getIntro() {
            return intro;
        }

        public void setIntro(String intro) {
            this.intro = intro;
        }

        public List<Integer> getSend_number() {
            return send_number;
        }

        public void setSend_number(List<Integer> send_number) {
            this.send_number = send_number;
        }

        public String getEffect_pic() {
            return effect_pic;
        }

        public void setEffect_pic(String effect_pic) {
            this.effect_pic = effect_pic;
        }

        public String getEffect_audio() {
            return effect_audio;
        }

        public void setEffect_audio(String effect_audio) {
            this.effect_audio = effect_audio;
        }

        public long getEffect_length() {
            return effect_length;
        }

        public void setEffect_length(long effect_length) {
            this.effect_length = effect_length;
        }

        /**
         * fans, ward and active have setters and boolean readers only; their raw int values are
         * not exposed.
         */
        public void setFans(int fans) {
            this.fans = fans;
        }

        public void setWard(int ward) {
            this.ward = ward;
        }

        public boolean isFans() {
            return fans == 1;
        }
        public boolean isWard() {
            return ward == 1;
        }

        public void setActive(int active) {
            this.active = active;
        }

        public boolean isActive() {
            return active == 1;
        }

        /**
         * type is returned as the raw int with no mapping to named kinds.
         */
        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
