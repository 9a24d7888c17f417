package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * The gift asked for a phone contact ("phone_gift"); no field is read by the app.
 */
public class Contact_gift implements Serializable {
}
