/*
 * The outcomes possible when acting on a group invite.
 */
package com.garderex.userapp.feature.message

enum class GroupInviteAction {
    OPEN_GROUP,
    ACCEPT,
    INVALID_RECIPIENT,
}
