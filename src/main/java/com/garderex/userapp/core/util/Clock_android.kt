/*
 * Android clock: returns the system wall-clock time in epoch milliseconds.
 */
package com.garderex.userapp.core.util

internal fun currentTimeMillis(): Long = System.currentTimeMillis()
