/*
 * Passes the app token to the api's anchor application status call, returning its DTO unchanged.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.dto.LiveAnchorApplicationStatusDto

internal suspend fun LiveRoomRepositoryImpl.fetchAnchorApplicationStatus(
    appToken: String,
): LiveAnchorApplicationStatusDto = api.getAnchorApplicationStatus(appToken)
