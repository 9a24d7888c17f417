/*
 * Describes how one gift page plugs into SendGiftDialog: it gets attached with the parent
 * ViewPager and its own index, receives selection and recipient changes, and reports picks through
 * a listener.
 */
package com.torvalia.qingshu.modules.room.sendgiftdialog

import androidx.viewpager.widget.ViewPager

interface IGiftListView {

    val title: String

    fun attached(sendGiftDialog: SendGiftDialog, parentViewPager: ViewPager, myPageIndexOfParent: Int)

    fun updateDataSource()

    fun onSelectChanged(selectPageIndexOfParent: Int, selectPosition: Int)

    fun onSendUserChanged(selectedUserList: List<SendGiftDialog.SendUser>)

    fun setOnSelectChangeListener(listener:(giftNum:Int, giftPos:Int, gift:IGift) ->Unit)

    val isShowSendViews: Boolean
}
