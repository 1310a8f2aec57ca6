/*
 * Property reference object for GroupAdmin.recordId; get casts its receiver, so a non-GroupAdmin
 * receiver throws ClassCastException.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.model.GroupAdmin
import kotlin.jvm.internal.PropertyReference1Impl

internal object GroupAdminRecordIdRef : PropertyReference1Impl(GroupAdmin::class.java, "recordId", "getRecordId()J", 0) {
    override fun get(receiver: Any?): Any? = (receiver as GroupAdmin).recordId
}
