/*
 * Wraps currentTimeMillis as a shared, no-argument clock function for this module.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.util.currentTimeMillis

internal val orderRepositoryNow: () -> Long = ::currentTimeMillis
