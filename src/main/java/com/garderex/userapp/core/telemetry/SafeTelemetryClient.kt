/*
 * Decorates another TelemetryClient by forwarding every call unchanged inside runCatching, so any
 * exception the delegate throws stops here and never reaches the caller.
 */
package com.garderex.userapp.core.telemetry

class SafeTelemetryClient(private val delegate: TelemetryClient) : TelemetryClient {
    override fun event(name: String, properties: Map<String, String>) {
        // The Result is discarded, so a failed report leaves no trace.
        runCatching { delegate.event(name, properties) }
    }

    override fun timing(name: String, durationMs: Long, properties: Map<String, String>) {
        runCatching { delegate.timing(name, durationMs, properties) }
    }

    override fun error(name: String, throwable: Throwable, fatal: Boolean, properties: Map<String, String>) {
        runCatching { delegate.error(name, throwable, fatal, properties) }
    }

    override fun setAnonymousUserId(id: String?) {
        runCatching { delegate.setAnonymousUserId(id) }
    }
}
