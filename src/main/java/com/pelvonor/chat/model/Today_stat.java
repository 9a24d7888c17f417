package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * Today's statistics of the user ("today_stat"); no field is read by the app.
 */
public class Today_stat implements Serializable {
}
