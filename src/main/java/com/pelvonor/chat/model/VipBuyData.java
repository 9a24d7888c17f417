/*
 * Holds one VIP purchase option: day, day_price_text, price, level and name, all as Strings.
 */
package com.pelvonor.chat.model;

public class VipBuyData {

    public String day;
    public String day_price_text;
    public String price;
    public String level;
    public String name;
}
