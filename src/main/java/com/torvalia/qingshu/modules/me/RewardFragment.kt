/*
 * Inflates its layout only on the first onCreateView call and returns that same cached view on
 * every later call, with isInit as the guard.
 */
package com.torvalia.qingshu.modules.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pelvonor.chat.customview.BaseFragment
import com.yixin.qingshu.R

class RewardFragment : BaseFragment() {

    /**
     * This flag is never reset, so contentView is inflated once per fragment instance.
     */
    private var isInit: Boolean = false
    private lateinit var contentView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        if (!isInit) {
            isInit = true
            contentView = inflater.inflate(R.layout.fragment_message_child_group, container, false)

            initView()
        }

        return contentView
    }

    private fun initView() {

    }
}
