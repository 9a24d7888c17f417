package com.pelvonor.chat.model;

/**
 * All conditions are raw strings; nothing here parses them.
 */
public class ConditionFriend {

    public String age;//年龄

    public String area;//地区

    public String education;//学历

    public String height;//身高

    public String month_income;//月收入

    public String housing;//房产

    public String marriage;//婚姻
}
