/*
 * Handles effects collected from a flow on the drafts screen; an AllDeleted effect leaves the
 * screen through onBack.
 */
package com.garderex.userapp.feature.mine

import kotlinx.coroutines.flow.FlowCollector

internal class ArticleDraftEffectCollector(private val onBack: () -> Unit) :
    FlowCollector<ArticleDraftEffect> {
    override suspend fun emit(value: ArticleDraftEffect) {
        when (value) {
            is ArticleDraftEffect.ShowToast -> {}
            ArticleDraftEffect.AllDeleted -> onBack()
        }
    }
}
