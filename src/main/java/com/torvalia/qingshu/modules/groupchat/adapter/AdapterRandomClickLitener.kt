/*
 * Callback with no arguments, fired for the random action named in its comment.
 */
package com.torvalia.qingshu.modules.groupchat.adapter

interface AdapterRandomClickLitener {

    /**
     *          随机一款
     */
    fun setRandomClickListener()
}
