/*
 * Collects identity verification effects and writes each Toast message into a shared Compose
 * MutableState after passing it through toSafeUserMessage.
 */
package com.garderex.userapp.feature.profile

import com.garderex.userapp.core.util.toSafeUserMessage

import kotlinx.coroutines.flow.FlowCollector

internal class IdentityToastCollector(
    private val toast: (String) -> Unit
) : FlowCollector<IdentityVerificationEffect> {
    /**
     * Each toast overwrites the previous value, so only the latest message is kept.
     */
    override suspend fun emit(effect: IdentityVerificationEffect) {
        when (effect) {
            is IdentityVerificationEffect.Toast -> toast(effect.message.toSafeUserMessage())
        }
    }
}
