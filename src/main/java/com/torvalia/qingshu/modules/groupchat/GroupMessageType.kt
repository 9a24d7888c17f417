/*
 * Integer msgType codes that the adapter maps to row layouts.
 */
package com.torvalia.qingshu.modules.groupchat

enum class GroupMessageType constructor(val msgType: Int) {
    TYPE_UNKNOWN(-1),
    TYPE_NOTIFICATION(0),
    TYPE_TEXT(1),
    TYPE_IMAGE(2);
}
