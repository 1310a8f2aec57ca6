/*
 * Tracks share codes so that each is handled once. markHandling claims a code unless it is already
 * in progress or was handled last, and markHandled or allowRetry then releases the claim.
 */
package com.garderex.userapp.feature.live

class LiveShareCommandDeduplicator {

    private var lastHandledCode: String = ""
    private val handlingCodes = mutableSetOf<String>()

    fun markHandling(code: String): Boolean {
        // Only the most recently handled code blocks a repeat; older handled codes can be claimed
        // again.
        if (code == lastHandledCode) return false
        return handlingCodes.add(code)
    }

    fun markHandled(code: String) {
        handlingCodes.remove(code)
        lastHandledCode = code
    }

    fun allowRetry(code: String) {
        handlingCodes.remove(code)
    }

}
