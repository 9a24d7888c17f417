package com.pelvonor.chat.thridparty.pay;

/**
 * Pays with WeChat through the Xz channel ("xz_wx"): the pay URL answers with the page or app
 * link to pay at in data.url; the shared web view opens a page and hands an app link (weixin://)
 * to WeChat. The caller has checked that WeChat is installed. The request is TongLe's.
 */
public class XzPayHelper extends TongLePayHelper {
}
