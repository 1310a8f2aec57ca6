/*
 * Index-based adapter that reads items[index] and returns that member's content type, which may be
 * null.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.model.GroupMember

private class GroupPickerContentTypeAt(
    private val contentType: ((GroupMember) -> Any?),
    private val items: List<GroupMember>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
