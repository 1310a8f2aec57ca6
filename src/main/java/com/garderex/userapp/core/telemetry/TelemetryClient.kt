/*
 * Contract for reporting named events, timings and errors with string properties, which default to
 * empty, plus setting a nullable anonymous user id.
 */
package com.garderex.userapp.core.telemetry

interface TelemetryClient {
    fun event(name: String, properties: Map<String, String> = emptyMap())
    fun timing(name: String, durationMs: Long, properties: Map<String, String> = emptyMap())
    fun error(
        name: String,
        throwable: Throwable,
        fatal: Boolean,
        properties: Map<String, String> = emptyMap(),
    )
    fun setAnonymousUserId(id: String?)
}
