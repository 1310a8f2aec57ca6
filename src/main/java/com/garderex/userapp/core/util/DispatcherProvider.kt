/*
 * Puts the main, io and default coroutine dispatchers behind one injectable interface.
 */
package com.garderex.userapp.core.util

import kotlinx.coroutines.CoroutineDispatcher

/** Supplies the coroutine dispatchers used by the app. */
interface DispatcherProvider {
    val main: CoroutineDispatcher
    val io: CoroutineDispatcher
    val default: CoroutineDispatcher
}
