/*
 * Default logger for dbCatching that discards every failure.
 */
package com.garderex.userapp.core.database

object NoOpDbLogger : DbLogger {
    override fun logFailure(operation: String, throwable: Throwable) = Unit
}
