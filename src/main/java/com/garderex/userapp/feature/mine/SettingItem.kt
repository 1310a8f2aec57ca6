/*
 * Lists the settings entries; declaration order fixes each constant's ordinal and entries order.
 */
package com.garderex.userapp.feature.mine

enum class SettingItem {
    SERVICE,
    PASSWORD,
    CARD,
    ADDRESS,
    BLOCKED_USERS,
    PRIVACY,
    CANCEL_ACCOUNT,
    ABOUT,
}
