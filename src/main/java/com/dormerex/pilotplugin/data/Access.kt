/*
 * Defines three access states; their ordinals follow declaration order, starting with ALLOW at 0.
 */
package com.dormerex.pilotplugin.data

enum class Access {
    ALLOW,
    NO_DEPARTMENT,
    NOT_PILOT
}
