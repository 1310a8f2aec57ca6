/*
 * Reasons the user is no longer in a group, each with its userMessage text.
 */
package com.garderex.userapp.feature.message

enum class GroupRemovalReason(val userMessage: String) {
    KICKED("您已被移出群聊"),
    DISBANDED("群聊已解散")
}
