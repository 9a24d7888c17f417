package com.pelvonor.chat.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a smash-egg draw (prize/add): the prizes won and the frame animation (asset) to play.
 */
public class SmashOneEggPrize {

    private String asset;
    private ArrayList<PrizeData> data;

    public String getAsset() {
        return asset;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    public ArrayList<PrizeData> getData() {
        return data;
    }

    public void setData(ArrayList<PrizeData> data) {
        this.data = data;
    }

    /**
     * A prize won: the gift id, name and picture, how many (num) and their value as text.
     */
    public static class PrizeData {

        private String gift_id;
        private String name;
        private String filename;
        private String num;
        private String gift_value;

        public String getGift_id() {
            return gift_id;
        }

        public void setGift_id(String gift_id) {
            this.gift_id = gift_id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getNum() {
            return num;
        }

        public void setNum(String num) {
            this.num = num;
        }

        public String getGift_value() {
            return gift_value;
        }

        public void setGift_value(String gift_value) {
            this.gift_value = gift_value;
        }
    }
}
