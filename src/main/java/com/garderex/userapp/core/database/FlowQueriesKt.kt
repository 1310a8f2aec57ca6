/*
 * Turns SQLDelight queries into flows that re-query whenever their tables change, running row
 * mapping on the supplied IO dispatcher.
 */
package com.garderex.userapp.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.garderex.userapp.core.util.DispatcherProvider
import kotlinx.coroutines.flow.Flow

fun <T : Any> Query<T>.asListFlow(dispatchers: DispatcherProvider): Flow<List<T>> =
    asFlow().mapToList(dispatchers.io)

/**
 * mapToOne expects exactly one row and fails on an empty result; use asOneOrNullFlow when absence
 * is possible.
 */
fun <T : Any> Query<T>.asOneFlow(dispatchers: DispatcherProvider): Flow<T> =
    asFlow().mapToOne(dispatchers.io)

fun <T : Any> Query<T>.asOneOrNullFlow(dispatchers: DispatcherProvider): Flow<T?> =
    asFlow().mapToOneOrNull(dispatchers.io)
