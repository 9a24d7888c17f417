/*
 * Switch listener that ignores the new value and always returns false.
 */
package com.torvalia.qingshu.modules.room

internal object BlindDateRoomFragmentMaleGuestInfoSwitchListener : (Boolean) -> Boolean {
    override fun invoke(value: Boolean): Boolean {
        return false
    }
}
