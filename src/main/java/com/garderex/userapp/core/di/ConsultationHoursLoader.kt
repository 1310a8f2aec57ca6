/*
 * Wraps loadConsultationHours as a suspend callable bound to the shared module's HTTP client,
 * returning its ApiResult unchanged.
 */
package com.garderex.userapp.core.di

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.repository.loadConsultationHours
import com.garderex.userapp.domain.repository.ConsultationHours

internal class ConsultationHoursLoader(
    private val module: SharedModule,
) {
    suspend operator fun invoke(): ApiResult<ConsultationHours> =
        loadConsultationHours(module.httpClient)
}
