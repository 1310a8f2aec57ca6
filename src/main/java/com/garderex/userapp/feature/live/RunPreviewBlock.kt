/*
 * Runs a suspending block directly, adding no context, dispatcher or error handling.
 */
package com.garderex.userapp.feature.live

private suspend fun runPreviewBlock(block: suspend () -> Unit) {
    block()
}
