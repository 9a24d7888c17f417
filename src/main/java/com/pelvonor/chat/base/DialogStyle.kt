package com.pelvonor.chat.base

/**
 * 对话框的显示模式，见 [setWindowAttributes]
 */
enum class DialogStyle {
    /** 居中显示 */
    STYLE_NORMAL_DIALOG,

    /** 从底部弹出 */
    STYLE_BOTTOM_DIALOG
}
