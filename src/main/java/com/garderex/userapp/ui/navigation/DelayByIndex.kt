/*
 * Suspends for 800 ms times index; for example, index 3 waits 2400 ms and index 0 does not wait.
 */
package com.garderex.userapp.ui.navigation

import kotlinx.coroutines.delay

internal suspend fun delayByIndex(index: Int) {
    delay(800L * index)
}
