/*
 * Extracts a group chat's chatCode as a function object from GroupChat to String.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.model.GroupChat

private object ChatCodeKey : (GroupChat) -> String {
    override fun invoke(p1: GroupChat): String = p1.chatCode
}
