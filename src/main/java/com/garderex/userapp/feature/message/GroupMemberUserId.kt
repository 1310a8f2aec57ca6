/*
 * Stateless function object mapping a GroupMember to its userId.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.model.GroupMember

private object GroupMemberUserId : (GroupMember) -> Long {
    override fun invoke(member: GroupMember) = member.userId
}
