/* Stand-in for QQ Open SDK (not served): error type of IUiListener.onError (never produced here). */
package com.tencent.tauth;

public class UiError {
}
