/*
 * Feeds each emitted Membership into the view model's state by running reduceWithMembership, with
 * the model as receiver, inside updateState.
 */
package com.garderex.userapp.feature.membership

import com.garderex.userapp.domain.model.Membership

import kotlinx.coroutines.flow.FlowCollector

internal class MembershipStateCollector(
    private val model: MembershipViewModel,
) : FlowCollector<Membership?> {
    override suspend fun emit(value: Membership?) {
        model.updateState {
            with(model) { reduceWithMembership(value) }
        }
    }
}
