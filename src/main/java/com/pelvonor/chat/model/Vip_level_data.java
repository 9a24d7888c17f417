package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * An entry of the VIP level table ("vip_level_data"); no field is read by the app.
 */
public class Vip_level_data implements Serializable {
}
