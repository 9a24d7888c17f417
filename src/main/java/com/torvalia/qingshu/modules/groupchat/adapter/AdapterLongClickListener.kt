/*
 * Callback for a long press on an item, passing the user's uid.
 */
package com.torvalia.qingshu.modules.groupchat.adapter

interface AdapterLongClickListener {

    /**
     *          用户id
     */
    fun setLongClickListener(uid:String)

}
