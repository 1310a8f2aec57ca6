/*
 * Turns a per-member key function into an index-based one by reading items[index] first.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.model.GroupMember

private class GroupPickerKeyAt(
    private val key: ((GroupMember) -> Any),
    private val items: List<GroupMember>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
