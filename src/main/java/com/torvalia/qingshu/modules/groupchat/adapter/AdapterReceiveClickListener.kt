/*
 * The single callback method passes a taskId string, not a user uid.
 */
package com.torvalia.qingshu.modules.groupchat.adapter

interface AdapterReceiveClickListener {

    fun setAvatarClickListener(taskId:String)
}
