/*
 * Wraps currentTimeMillis as a plain () -> Long function that can be injected.
 */
package com.garderex.userapp.feature.membership

import com.garderex.userapp.core.util.currentTimeMillis

internal object CurrentTimeMillisClock : () -> Long {
    override fun invoke(): Long = currentTimeMillis()
}
