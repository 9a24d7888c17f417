/*
 * Callback for a tapped list item, passing the user's uid, name and avatar.
 */
package com.torvalia.qingshu.modules.groupchat.adapter

interface AdapterItemOnClickListener {

    /**
     *          用户id
     */
    fun setItemClickListener(uid:String,name:String,avatar:String)
}
