/*
 * Defines two group management modes; declaration order sets each constant's ordinal.
 */
package com.garderex.userapp.feature.message

enum class GroupManagementMode {
    MEMBERS,
    ADMINS,
}
