/*
 * Pairs an int status with a text; both fields are public and mutable.
 */
package com.pelvonor.chat.model;

public class TenHourStatus {
    public int status;
    public String text;
}
