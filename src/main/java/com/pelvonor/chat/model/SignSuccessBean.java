package com.pelvonor.chat.model;

/**
 * Answer of a successful room check-in; the app reads no field of it itself.
 */
public class SignSuccessBean {
}
