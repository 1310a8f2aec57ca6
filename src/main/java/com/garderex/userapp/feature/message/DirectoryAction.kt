/*
 * Wraps the controller's directory call as a suspending block with a CoroutineScope receiver.
 */
package com.garderex.userapp.feature.message

import kotlinx.coroutines.CoroutineScope

private class DirectoryAction(
    private val controller: CustomerArchiveController,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.directory()
    }
}
