/*
 * Suspends 800 ms per attempt, so attempt 3 waits 2400 ms.
 */
package com.garderex.userapp.ui.navigation

import kotlinx.coroutines.delay

internal class AppNavGraphPendingDelay {
    suspend operator fun invoke(attempt: Int) {
        delay(800L * attempt)
    }
}
