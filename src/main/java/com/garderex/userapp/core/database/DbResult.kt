/*
 * Outcome of a database call: its value, or the caught throwable.
 */
package com.garderex.userapp.core.database

sealed class DbResult<out T> {
    data class Success<T>(val data: T) : DbResult<T>()
    data class Failure(val throwable: Throwable) : DbResult<Nothing>()
}
