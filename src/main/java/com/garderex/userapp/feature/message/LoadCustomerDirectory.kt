/*
 * Suspends while calling directory() on the archive controller; any result is discarded.
 */
package com.garderex.userapp.feature.message

suspend fun loadCustomerDirectory(controller: CustomerArchiveController) {
    controller.directory()
}
