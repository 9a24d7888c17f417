package com.pelvonor.chat.thridparty.pay;

import android.app.Activity;

import com.pelvonor.chat.customview.webview.MyWebView;

import org.json.JSONObject;

/**
 * Pays with WeChat H5 through the second Xqt channel ("xqt2_wx_wap"): the pay URL answers with
 * the H5 pay page in data.url and the Referer it must be opened with in data.referer (H5 pay
 * pages check it). The caller has checked that WeChat is installed, since the page hands over to
 * it. The request is TongLe's.
 */
public class Xqt2PayHelper extends TongLePayHelper {

    @Override
    protected void openPayPage(Activity activity, String urlToPay, JSONObject data) {
        MyWebView.getInstance().setTitle("跳转").setUrl(urlToPay).setAdditionalHttpHeaders(data.optString("referer")).show(activity);
    }
}
