/*
 * Splits a user's groups into created and joined lists after dropping groups whose chatCode is
 * blank.
 */
@file:JvmName("MyGroupsViewModelKt")

package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.model.GroupChat

/**
 * 创建的群：自己是群主或 owner_user_id == 当前用户；仅加入：用户在群内且不属于创建的群。
 */
fun partitionMyGroups(userId: Long, groups: List<GroupChat>): MyGroupsPartition {
    val validGroups = groups.filter { it.chatCode.isNotBlank() }
    val created = validGroups.filter { it.isOwner || it.ownerUserId == userId }
    val createdCodes = created.mapTo(mutableSetOf()) { it.chatCode }
    // A group that is both owned and joined appears only in created, because its code is excluded
    // here.
    val joined = validGroups.filter { it.isInGroup && it.chatCode !in createdCodes }
    return MyGroupsPartition(created = created, joined = joined)
}
