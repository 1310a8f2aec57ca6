/*
 * Turns a choice of one team into a no-argument click callback that passes the selection to the
 * controller.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.model.CustomerServiceTeam
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectTeamAction(
    private val scope: CoroutineScope,
    private val controller: CustomerArchiveController,
    private val team: CustomerServiceTeam,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once and select runs later in scope, so the click handler never
        // suspends.
        scope.launch { controller.select(team) }
    }
}
