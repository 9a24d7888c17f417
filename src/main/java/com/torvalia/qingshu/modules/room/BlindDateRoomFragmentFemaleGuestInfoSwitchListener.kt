package com.torvalia.qingshu.modules.room

/**
 * Constant-false predicate like BlindDateRoomFragmentMaleGuestInfoSwitchListener; the input is ignored.
 */
internal object BlindDateRoomFragmentFemaleGuestInfoSwitchListener : (Boolean) -> Boolean {
    override fun invoke(value: Boolean): Boolean {
        return false
    }
}
