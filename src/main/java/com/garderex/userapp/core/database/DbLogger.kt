/*
 * Contract for reporting a failed database operation by name and cause.
 */
package com.garderex.userapp.core.database

interface DbLogger {
    fun logFailure(operation: String, throwable: Throwable)
}
