package com.pelvonor.chat.model;

/**
 * A prize of a rank reward claim; the app reads no field of it itself.
 */
public class PrizeBean {
}
