package com.pelvonor.chat.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Prize pool of an egg kind (prize/list): the rule text (HTML) and the prizes.
 */
public class SmashEggPrizeList {

    private String msg;
    private Data data;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        private ArrayList<PrizeData> list;

        public ArrayList<PrizeData> getList() {
            return list;
        }

        public void setList(ArrayList<PrizeData> list) {
            this.list = list;
        }
    }

    /**
     * A prize of the pool with its price in coins.
     */
    public static class PrizeData {

        private String name;
        private String filename;
        private int price;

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

        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }
    }
}
