package com.pelvonor.chat.model;

import java.io.Serializable;
import java.util.List;

/**
 * Recharge / VIP price settings ("pay_config"). list holds the recharge tiers and checked_id the
 * index of the tier selected by default; vip holds the VIP durations as text, by duration index;
 * agree is "1" when the pay agreement box starts ticked; id is the config id sent with the order.
 */
public class PayConfig implements Serializable {

    private int id;
    private int checked_id;
    private String agree;
    private List<String> vip;
    private List<ListBean> list;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getChecked_id() {
        return checked_id;
    }

    public void setChecked_id(int checked_id) {
        this.checked_id = checked_id;
    }

    public String getAgree() {
        return agree;
    }

    public void setAgree(String agree) {
        this.agree = agree;
    }

    public List<String> getVip() {
        return vip;
    }

    public void setVip(List<String> vip) {
        this.vip = vip;
    }

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * A recharge tier: rmb paid, coins received and an optional bonus text.
     */
    public static class ListBean implements Serializable {

        private int rmb;
        private long coin;
        private String intro;

        public int getRmb() {
            return rmb;
        }

        public void setRmb(int rmb) {
            this.rmb = rmb;
        }

        public long getCoin() {
            return coin;
        }

        public void setCoin(long coin) {
            this.coin = coin;
        }

        public String getIntro() {
            return intro;
        }

        public void setIntro(String intro) {
            this.intro = intro;
        }
    }
}
