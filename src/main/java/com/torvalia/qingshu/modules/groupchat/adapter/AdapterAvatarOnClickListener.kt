/*
 * Callback that receives the uid of the user whose avatar was tapped.
 */
package com.torvalia.qingshu.modules.groupchat.adapter

interface AdapterAvatarOnClickListener {

    fun setAvatarClickListener(uid:String)
}
