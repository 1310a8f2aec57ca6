/*
 * Property reference object for GroupMember.userId; get casts its receiver, so a non-GroupMember
 * receiver throws ClassCastException.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.model.GroupMember
import kotlin.jvm.internal.PropertyReference1Impl

internal object GroupMemberUserIdRef : PropertyReference1Impl(GroupMember::class.java, "userId", "getUserId()J", 0) {
    override fun get(receiver: Any?): Any? = (receiver as GroupMember).userId
}
