/*
 * Callable loader for profile display settings: it hands the shared module's HTTP client to the
 * repository loader and returns that result as is.
 */
package com.garderex.userapp.feature.main

import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.repository.loadProfileDisplaySettings
import com.garderex.userapp.domain.model.ProfileDisplaySettings

internal class MineProfileSettingsLoader(
    private val sharedModule: SharedModule,
) {
    suspend operator fun invoke(): ApiResult<ProfileDisplaySettings> = loadProfileDisplaySettings(sharedModule.httpClient)
}
