/*
 * Maps the three dispatcher roles to kotlinx.coroutines dispatchers, so code that depends on the
 * interface can be given other dispatchers.
 */
package com.garderex.userapp.core.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Production [DispatcherProvider] backed by the standard kotlinx.coroutines dispatchers. */
class DefaultDispatcherProvider : DispatcherProvider {
    override val main: CoroutineDispatcher = Dispatchers.Main
    override val io: CoroutineDispatcher = Dispatchers.IO
    override val default: CoroutineDispatcher = Dispatchers.Default
}
