/* Stand-in for MSA OAID SDK (not served): no-op. */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    public static void InitEntry(Context context) {
    }
}
