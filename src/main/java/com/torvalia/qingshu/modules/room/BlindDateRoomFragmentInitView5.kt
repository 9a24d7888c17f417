package com.torvalia.qingshu.modules.room

/**
 * Constant-false predicate like BlindDateRoomFragmentInitView4; the input is ignored.
 */
internal object BlindDateRoomFragmentInitView5 : (Boolean) -> Boolean {
    override fun invoke(value: Boolean): Boolean {
        return false
    }
}
