package com.pelvonor.chat.model;

/**
 * Coins and money moved by a paid action (gift, private photo/video, chat). has_coins is the
 * user's balance after it.
 */
public class Coin_log {

    private long coins;
    private long money;
    private long has_coins;

    public long getCoins() {
        return coins;
    }

    public void setCoins(long coins) {
        this.coins = coins;
    }

    public long getMoney() {
        return money;
    }

    public void setMoney(long money) {
        this.money = money;
    }

    public long getHas_coins() {
        return has_coins;
    }

    public void setHas_coins(long has_coins) {
        this.has_coins = has_coins;
    }
}
