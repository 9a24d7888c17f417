package com.pelvonor.chat.model;

/**
 * Answer of an invite-winner draw; the app reads no field of it itself.
 */
public class TeacherWinBean {
}
