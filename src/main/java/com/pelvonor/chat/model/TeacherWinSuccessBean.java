package com.pelvonor.chat.model;

/**
 * Answer of a successful invite-winner prize claim; the app reads no field of it itself.
 */
public class TeacherWinSuccessBean {
}
