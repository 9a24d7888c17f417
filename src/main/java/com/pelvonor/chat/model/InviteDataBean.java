/*
 * Public-field holder for invite data: a status, the inviter's number and money, an exchange rate,
 * rmb as an int, coins, and an invite image whose width and height are strings.
 */
package com.pelvonor.chat.model;

public class InviteDataBean {

    public String status;

    public InviterDataBean inviter_data;

    public String exchangeRate;

    public int rmb;

    public String coins;

    public InviteImageBean invite_image;

    public static class InviterDataBean {

        public String number;

        public String money;
    }

    public static class InviteImageBean {

        public String image_url;

        public String width;

        public String height;
    }
}
