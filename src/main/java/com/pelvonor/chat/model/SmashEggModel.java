package com.pelvonor.chat.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Smash-egg state (prize/index): the user's coins and the price of each egg kind.
 */
public class SmashEggModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        private String coins;
        private ArrayList<Conf> conf;

        public String getCoins() {
            return coins;
        }

        public void setCoins(String coins) {
            this.coins = coins;
        }

        public ArrayList<Conf> getConf() {
            return conf;
        }

        public void setConf(ArrayList<Conf> conf) {
            this.conf = conf;
        }
    }

    /**
     * An egg kind: id is the type sent with prize/add, price the coins per egg.
     */
    public static class Conf {

        private String id;
        private int price;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }
    }
}
