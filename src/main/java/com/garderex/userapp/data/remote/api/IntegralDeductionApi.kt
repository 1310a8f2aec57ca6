/*
 * Declares a suspend call that takes an integral-deduction preview request and returns its
 * preview.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.IntegralDeductionPreviewDto
import com.garderex.userapp.data.remote.dto.IntegralDeductionPreviewRequest

interface IntegralDeductionApi {
    suspend fun preview(request: IntegralDeductionPreviewRequest): IntegralDeductionPreviewDto
}
