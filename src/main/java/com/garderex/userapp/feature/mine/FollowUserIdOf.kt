/*
 * Singleton function object that maps each FollowUser to its userId.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.domain.model.FollowUser

private object FollowUserIdOf : (FollowUser) -> Long {
    override fun invoke(user: FollowUser): Long = user.userId
}
