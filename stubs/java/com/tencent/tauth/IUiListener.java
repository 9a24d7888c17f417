/* Stand-in for QQ Open SDK (not served): result listener for login, user info and share. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
