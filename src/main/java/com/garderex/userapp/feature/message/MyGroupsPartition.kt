/*
 * A user's groups split into those the user created and those the user only joined.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.model.GroupChat

data class MyGroupsPartition(
    val created: List<GroupChat>,
    val joined: List<GroupChat>,
)
