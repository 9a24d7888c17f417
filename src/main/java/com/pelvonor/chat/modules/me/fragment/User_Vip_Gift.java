package com.pelvonor.chat.modules.me.fragment;

import com.pelvonor.chat.model.PrizeBean;

import java.util.List;

/**
 * Answer of a prize claim: "ok" as status when it succeeded, and the prizes won.
 */
public class User_Vip_Gift {

    private String status;
    private List<PrizeBean> prize;

    public User_Vip_Gift() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<PrizeBean> getPrize() {
        return prize;
    }

    public void setPrize(List<PrizeBean> prize) {
        this.prize = prize;
    }
}
