/*
 * Keeps the core currentTimeMillis function as a private () -> Long clock value.
 */
package com.garderex.userapp.data.remote

import com.garderex.userapp.core.util.currentTimeMillis

private val currentTimeMillisProvider: () -> Long = ::currentTimeMillis
