/*
 * No-op handler for a pending request.
 */
package com.garderex.userapp.core.im.ims

/**
 * Returns Unit immediately for any request.
 */
private suspend fun ignorePendingRequest(request: ImsPendingRequest) = Unit
