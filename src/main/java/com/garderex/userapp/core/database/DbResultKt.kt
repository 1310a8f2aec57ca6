/*
 * Runs database blocks, wrapping their value or caught error in DbResult and logging failures,
 * with accessors that unwrap a result.
 */
package com.garderex.userapp.core.database

fun <T> DbResult<T>.getOrNull(): T? = when (this) {
    is DbResult.Success -> data
    is DbResult.Failure -> null
}

/**
 * On Failure the error is dropped, so any logging must already have happened.
 */
fun <T> DbResult<T>.getOrElse(fallback: T): T = when (this) {
    is DbResult.Success -> data
    is DbResult.Failure -> fallback
}

inline fun <T> dbCatching(
    operation: String,
    logger: DbLogger = NoOpDbLogger,
    block: () -> T,
): DbResult<T> = try {
    DbResult.Success(block())
} catch (t: Throwable) {
    logger.logFailure(operation, t)
    DbResult.Failure(t)
}

/**
 * Usable from suspend code, but the crossinline block itself cannot suspend.
 */
suspend inline fun <T> dbCatchingSuspend(
    operation: String,
    logger: DbLogger = NoOpDbLogger,
    crossinline block: () -> T,
): DbResult<T> = try {
    DbResult.Success(block())
} catch (t: Throwable) {
    logger.logFailure(operation, t)
    DbResult.Failure(t)
}
