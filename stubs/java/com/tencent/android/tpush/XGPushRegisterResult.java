/* Stand-in for XG push SDK (not served): used only as a callback parameter type. */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
