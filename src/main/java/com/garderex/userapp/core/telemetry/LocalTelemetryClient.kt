/*
 * Implements TelemetryClient by keeping only the latest event and the latest error in key-value
 * storage, each as one text record that overwrites the previous one. event, timing and error all
 * go through serialize. serialize optionally redacts the properties, sorts them by key and
 * flattens everything into one comma-separated line stamped by the injected clock. timing is event
 * with an added duration_ms property.
 */
package com.garderex.userapp.core.telemetry

import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.core.util.currentTimeMillis

class LocalTelemetryClient(
    private val storage: KeyValueStorage,
    private val redactSensitiveData: Boolean,
    private val now: () -> Long = ::currentTimeMillis,
) : TelemetryClient {
    override fun event(
        name: String,
        properties: Map<String, String>,
    ) {
        storage.putString(KEY_LAST_EVENT, serialize(name, properties))
    }

    override fun timing(
        name: String,
        durationMs: Long,
        properties: Map<String, String>,
    ) {
        require(durationMs >= 0) { "durationMs 不能为负数" }
        // Map plus keeps the right-hand value, so duration_ms overrides any caller property with
        // that key.
        event(name, properties + ("duration_ms" to durationMs.toString()))
    }

    override fun error(
        name: String,
        throwable: Throwable,
        fatal: Boolean,
        properties: Map<String, String>,
    ) {
        storage.putString(
            KEY_LAST_ERROR,
            serialize(
                name,
                buildMap {
                    // Caller properties go in first so fatal, type and message override caller
                    // keys with those names.
                    putAll(properties)
                    put("fatal", fatal.toString())
                    put("type", throwable::class.simpleName.orEmpty())
                    put("message", throwable.message.orEmpty())
                },
            ),
        )
    }

    override fun setAnonymousUserId(id: String?) {
        // A null or blank id removes the stored value instead of saving an empty one.
        if (id.isNullOrBlank()) {
            storage.remove(KEY_ANONYMOUS_USER)
        } else {
            storage.putString(KEY_ANONYMOUS_USER, id)
        }
    }

    private fun serialize(
        name: String,
        properties: Map<String, String>,
    ): String {
        val safeProperties =
            if (redactSensitiveData) {
                SensitiveDataRedactor.redactProperties(properties)
            } else {
                properties
            }
        // Sorting by key makes the record text independent of map iteration order.
        val propertiesText = safeProperties.entries.sortedBy { it.key }.joinToString(",") { "${it.key.escape()}=${it.value.escape()}" }
        // Truncation to MAX_RECORD_LENGTH can cut the last pair mid-value.
        return "timestamp_ms=${now()},name=${name.escape()},$propertiesText".take(MAX_RECORD_LENGTH)
    }

    /**
     * Maps backslash, comma and equals to underscore so separators stay unambiguous: "a=b,c"
     * becomes "a_b_c". Distinct inputs can therefore serialize identically.
     */
    private fun String.escape(): String = replace("\\", "_").replace(",", "_").replace("=", "_")

    companion object {
        const val KEY_LAST_EVENT = "telemetry.last_event"
        const val KEY_LAST_ERROR = "telemetry.last_error"
        const val KEY_ANONYMOUS_USER = "telemetry.anonymous_user"
        private const val MAX_RECORD_LENGTH = 4096
    }
}
