/*
 * Masks secrets in free text and in property maps: key/value credentials, 11-digit numbers
 * beginning 13 to 19, and 15- or 18-character ID-style numbers.
 */
package com.garderex.userapp.core.telemetry

object SensitiveDataRedactor {
    /**
     * The separator is captured in group 2 so the replacement can keep the key and separator and
     * mask only the value.
     */
    private val credential = Regex(
        """(?i)(authorization|authori-zation|access[_-]?token|refresh[_-]?token|token|password|pay[_-]?password)(\s*[=:]\s*|"\s*:\s*")[^\s,;&"]+"""
    )
    private val phone = Regex("""(?<!\d)1[3-9]\d{9}(?!\d)""")
    private val identity = Regex("""(?<![0-9A-Za-z])\d{17}[0-9Xx](?![0-9A-Za-z])|(?<!\d)\d{15}(?!\d)""")

    fun redact(value: String): String {
        // Credentials are masked first, so "token=abc" becomes "token=***" and "13812345678"
        // becomes "138****5678".
        return value
            .replace(credential) { match ->
                match.groupValues[1] + match.groupValues[2] + "***"
            }
            .replace(phone) { it.value.take(3) + "****" + it.value.takeLast(4) }
            .replace(identity) { it.value.take(4) + "**********" + it.value.takeLast(4) }
    }

    fun redactProperties(properties: Map<String, String>): Map<String, String> {
        // A key whose name looks sensitive hides its whole value, whatever the value contains.
        return properties.mapValues { (key, value) ->
            if (key.containsSensitiveName()) "***" else redact(value)
        }
    }

    private fun String.containsSensitiveName(): Boolean {
        // Removing underscores and hyphens lets "access_token" and "id-card" match the plain words
        // below.
        val lower = lowercase().replace("_", "").replace("-", "")
        return lower.contains("token") ||
            lower.contains("authorization") ||
            lower.contains("password") ||
            lower.contains("phone") ||
            lower.contains("identity") ||
            lower.contains("idcard") ||
            lower.contains("payment")
    }
}
