/*
 * Reuses BlindDateHotFragment's behavior, only setting its type to "private".
 */
package com.torvalia.qingshu.modules.index

class BlindDateExclusiveFragment : BlindDateHotFragment() {
    init {
        type = "private"
    }
}
