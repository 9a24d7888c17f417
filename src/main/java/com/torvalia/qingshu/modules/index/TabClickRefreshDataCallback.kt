/*
 * Declares an optional refresh hook for tab clicks, which does nothing by default.
 */
package com.torvalia.qingshu.modules.index

interface TabClickRefreshDataCallback {
    fun onTabClickRefreshData() {}
}
