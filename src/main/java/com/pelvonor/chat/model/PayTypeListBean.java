package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * A payment channel offered to the user ("pay_type_list"). code selects the pay helper ("alipay",
 * "wx", "qpay", ...); url is the channel's pay page where the helper needs one.
 */
public class PayTypeListBean implements Serializable {

    private String code;
    private String url;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
