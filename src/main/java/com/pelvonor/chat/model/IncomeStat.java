/*
 * Serializable holder of one day's income figures, each stored as a String with a plain getter and
 * setter. Because every field is a String, Java serialization (for example putting the object in
 * an Intent extra) needs no extra handling.
 */
package com.pelvonor.chat.model;

import java.io.Serializable;

public class IncomeStat implements Serializable {

    /**
     * Amounts are kept as text; nothing here parses or adds them, so callers must convert before
     * doing arithmetic.
     */
    String today_task;

    String today_master;

    String today_invite;

    /**
     * The date is kept as given, with no parsing or format check.
     */
    String today_date;

    String hall_owner;

    String today_gift;

    String master_apprentice;

    public String getToday_task() {
        return today_task;
    }

    public void setToday_task(String today_task) {
        this.today_task = today_task;
    }

    public String getToday_master() {
        return today_master;
    }

    public void setToday_master(String today_master) {
        this.today_master = today_master;
    }

    public String getToday_invite() {
        return today_invite;
    }

    public void setToday_invite(String today_invite) {
        this.today_invite = today_invite;
    }

    public String getToday_date() {
        return today_date;
    }

    public void setToday_date(String today_date) {
        this.today_date = today_date;
    }

    public String getHall_owner() {
        return hall_owner;
    }

    public void setHall_owner(String hall_owner) {
        this.hall_owner = hall_owner;
    }

    public String getToday_gift() {
        return today_gift;
    }

    public void setToday_gift(String today_gift) {
        this.today_gift = today_gift;
    }

    public String getMaster_apprentice() {
        return master_apprentice;
    }

    public void setMaster_apprentice(String master_apprentice) {
        this.master_apprentice = master_apprentice;
    }
}
