/*
 * A submission's identity is required, verified, or unavailable with a message.
 */
package com.garderex.userapp.domain.usecase

sealed interface SubmissionIdentity {
    data object Required : SubmissionIdentity
    data class Unavailable(val message: String) : SubmissionIdentity
    data object Verified : SubmissionIdentity
}
