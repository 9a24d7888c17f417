package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * Zego stream settings ("zego_data"), copied into PreferenceManager as text.
 */
public class ZegoData implements Serializable {

    private String domain;
    private String enable;
    private String enable_prefix;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getEnable_prefix() {
        return enable_prefix;
    }

    public void setEnable_prefix(String enable_prefix) {
        this.enable_prefix = enable_prefix;
    }
}
