/*
 * Turns raw error text, which may be a JSON error body, into a short message a user can read.
 * sanitize cleans the caller's fallback once, then sanitizeMessage strips control characters and
 * unwraps JSON strings or message/msg/code fields recursively, up to a depth limit. It maps
 * session, timeout, connection, server and parse markers to fixed texts and rejects anything that
 * looks technical. Text that survives has its whitespace collapsed, is length-checked and goes
 * through SensitiveDataRedactor.
 */
package com.garderex.userapp.core.util

import com.garderex.userapp.core.telemetry.SensitiveDataRedactor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object UserMessageSanitizer {

    const val DEFAULT_FALLBACK = "操作失败，请稍后重试"

    private const val MAX_ACCEPTED_RAW_LENGTH = 1024
    private const val MAX_JSON_LENGTH = 64 * 1024
    /**
     * Bounds the recursion when a JSON string or message field itself holds more JSON, such as a
     * quoted string that wraps an object.
     */
    private const val MAX_JSON_DEPTH = 4
    private const val MAX_USER_MESSAGE_LENGTH = 512

    private val messageJson = Json { ignoreUnknownKeys = true }

    /**
     * Matches a quoted key of 1 to 80 characters followed by a colon, such as "code":.
     * looksLikeJson uses it to catch JSON fragments embedded in plain text.
     */
    private val jsonField = Regex("""["'][^"'\r\n]{1,80}["']\s*:""")
    private val httpServerStatus =
        Regex("""(?i)\bhttp(?:/\d(?:\.\d)?)?\s+5\d{2}\b""")
    /**
     * Tab, line feed and carriage return fall outside these ranges, so the line counting in
     * isTechnicalPayload still sees line breaks.
     */
    private val controlCharacters = Regex("[\u0000-\u0008\u000B\u000C\u000E-\u001F\u007F]")

    private val whitespace = Regex("\\s+")
    private val stackFrame =
        Regex("""(?im)^\s*at\s+[a-z0-9_$.]+\([^)]*\)(?:\s*~?\[[^]]*])?\s*$""")
    private val exceptionClass =
        Regex("""(?i)(?:[a-z_][a-z0-9_$]*\.){1,}[a-z_][a-z0-9_$]*(?:exception|error)(?::|\b)""")
    private val simpleExceptionClass =
        Regex("""\b[A-Z][A-Za-z0-9]*(?:Exception|Error)\b""")
    private val html =
        Regex("""(?is)<!doctype\s+html|<html\b|<body\b|<script\b|<head\b|</?[a-z][^>]{1,120}>""")
    private val sql =
        Regex("""(?i)\b(sqlstate|syntax error at|select\s+.+\s+from|insert\s+into|update\s+.+\s+set|delete\s+from|jdbc:|constraint violation)\b""")
    private val internalPath =
        Regex("""(?i)(?:[a-z]:\\(?:users|windows|program files|workspace|build)\\|/(?:home|var|opt|srv|workspace|build)/|[a-z0-9_./\-]+\.(?:kt|java|go|js|ts|vue):\d+)""")
    private val secretMarker =
        Regex("""(?i)\b(authorization|authori-zation|access[_-]?token|refresh[_-]?token|password|pay[_-]?password|private[_-]?key|secret)\b\s*[=:]""")

    private val sessionMarkers = listOf(
        "登录已过期", "登录过期", "登录失效", "登录已失效", "会话已过期", "会话失效",
        "token expired", "token invalid", "invalid token", "unauthorized", "not authenticated",
    )
    private val timeoutMarkers = listOf(
        "timeout", "timed out", "超时", "request timeout", "sockettimeoutexception",
    )
    private val connectionMarkers = listOf(
        "failed to connect", "connection refused", "connection reset", "unresolvedaddress",
        "unknownhost", "no route to host", "network is unreachable", "unable to resolve host",
        "dns", "网络不可用", "网络连接失败", "无法连接服务器",
    )
    private val serverMarkers = listOf(
        "internal server error", "service unavailable", "bad gateway", "gateway timeout",
        "serverresponseexception", "服务器错误", "服务器异常", "服务异常", "系统异常",
    )
    private val parseMarkers = listOf(
        "serializationexception", "jsondecodingexception", "malformed json",
        "unexpected json", "json parse", "failed to parse", "反序列化", "解析响应失败",
    )
    private val technicalMarkers = listOf(
        "caused by:", "suppressed:", "stacktrace", "traceback (most recent call last)",
        "java.lang.", "kotlin.", "kotlinx.", "io.ktor.", "org.springframework.",
        "android.os.", "androidx.", "response body", "request url", "x-request-id",
        "debug_info", "debug info",
    )

    fun sanitize(raw: String?, fallback: String = DEFAULT_FALLBACK): String =
        sanitizeMessage(raw = raw, safeFallback = normalizeFallback(fallback), depth = 0)

    private fun sanitizeMessage(raw: String?, safeFallback: String, depth: Int): String {
        if (raw.isNullOrBlank()) return safeFallback
        val value = raw.replace(controlCharacters, " ").trim()
        // Only input that starts with a brace, bracket or quote takes the JSON path. If parsing
        // fails, or yields something other than an object or a string, the fallback is returned.
        if (value.startsWith("{") || value.startsWith("[") || value.startsWith("\"")) {
            // JSON 错误体：优先取 message / msg，其次按 code 映射
            if (depth >= MAX_JSON_DEPTH || value.length > MAX_JSON_LENGTH) return safeFallback
            val element = runCatching { messageJson.parseToJsonElement(value) }.getOrNull()
            if (element is JsonObject) {
                // message wins over msg, and a non-string or blank field is skipped. So
                // {"message":"","msg":"x"} yields x after it is sanitized again.
                val message = sequenceOf("message", "msg")
                    .mapNotNull { field -> element[field] as? JsonPrimitive }
                    .firstOrNull { primitive -> primitive.isString && primitive.content.isNotBlank() }
                if (message != null) return sanitizeMessage(message.content, safeFallback, depth + 1)
                val status = (element["code"] as? JsonPrimitive)?.content?.toIntOrNull()
                // Only 401 and 5xx codes map to fixed texts. Other codes, such as 404, give the
                // fallback.
                if (status != null && (status in 500..599 || status == 401)) {
                    return forHttpStatus(status)
                }
                return safeFallback
            }
            if (element is JsonPrimitive && element.isString) {
                return sanitizeMessage(element.content, safeFallback, depth + 1)
            }
            return safeFallback
        }

        val lowercase = value.lowercase()
        // The checks run in this order, so text containing both "unauthorized" and "timeout" maps
        // to the login message.
        when {
            sessionMarkers.any(lowercase::contains) -> return "登录状态已失效，请重新登录"
            timeoutMarkers.any(lowercase::contains) -> return "请求超时，请稍后重试"
            connectionMarkers.any(lowercase::contains) -> return "网络连接异常，请检查网络后重试"
            serverMarkers.any(lowercase::contains) -> return "服务暂时不可用，请稍后重试"
            // Catches forms like "HTTP 503" or "http/1.1 502" that contain none of the server
            // markers.
            httpServerStatus.containsMatchIn(value) -> return "服务暂时不可用，请稍后重试"
            parseMarkers.any(lowercase::contains) -> return "数据加载失败，请稍后重试"
        }

        // The marker checks run before this one, so a matched timeout is reported even when the
        // text also carries a stack trace.
        if (isTechnicalPayload(value, lowercase)) return safeFallback

        val compact = value.replace(whitespace, " ").trim()
        // Redaction comes last, so it runs only on text that has passed every rejection check.
        if (compact.isBlank() || compact.length > MAX_USER_MESSAGE_LENGTH) return safeFallback
        return SensitiveDataRedactor.redact(compact)
    }

    /**
     * Also reached from JSON bodies whose code is 401 or 5xx. Its 401 text is the same one the
     * session markers produce.
     */
    fun forHttpStatus(status: Int): String = when (status) {
        401 -> "登录状态已失效，请重新登录"
        403 -> "暂无权限执行此操作"
        404 -> "请求的内容不存在"
        408 -> "请求超时，请稍后重试"
        409 -> "当前状态已发生变化，请刷新后重试"
        429 -> "操作过于频繁，请稍后再试"
        in 500..599 -> "服务暂时不可用，请稍后重试"
        else -> "请求失败，请稍后重试"
    }

    /**
     * Any one signal is enough. Three lines of plain prose are rejected even without a marker, and
     * so is anything longer than 1024 characters.
     */
    private fun isTechnicalPayload(value: String, lowercase: String): Boolean {
        if (value.length > MAX_ACCEPTED_RAW_LENGTH) return true
        val lineCount = value.lineSequence().count()
        if (lineCount > 2) return true
        if (technicalMarkers.any(lowercase::contains)) return true
        if (stackFrame.containsMatchIn(value) || exceptionClass.containsMatchIn(value) ||
            simpleExceptionClass.containsMatchIn(value) || html.containsMatchIn(value) ||
            sql.containsMatchIn(value) || internalPath.containsMatchIn(value) ||
            secretMarker.containsMatchIn(value)
        ) {
            return true
        }
        return lowercase.contains("http://") ||
            lowercase.contains("https://") ||
            looksLikeJson(value)
    }

    private fun looksLikeJson(value: String): Boolean {
        // Unescapes \" first, so that an escaped key like \"code\": is still matched by jsonField.
        val normalized = value.replace("\\\"", "\"")
        return jsonField.containsMatchIn(normalized)
    }

    /**
     * The fallback goes through the same cleanup, redaction and technical checks as a message. One
     * that fails them, or starts like JSON, is replaced by DEFAULT_FALLBACK.
     */
    private fun normalizeFallback(fallback: String): String {
        val normalized = controlCharacters.replace(fallback, " ")
            .replace(whitespace, " ")
            .trim()
        val redacted = SensitiveDataRedactor.redact(normalized)
        if (redacted.isBlank() || redacted.length > MAX_USER_MESSAGE_LENGTH ||
            redacted.startsWith("{") || redacted.startsWith("[") || redacted.startsWith("\"") ||
            isTechnicalPayload(redacted, redacted.lowercase())
        ) {
            return DEFAULT_FALLBACK
        }
        return redacted
    }
}

/**
 * Extension form of sanitize. A null or blank receiver yields the normalized fallback.
 */
fun String?.toSafeUserMessage(fallback: String = UserMessageSanitizer.DEFAULT_FALLBACK): String =
    UserMessageSanitizer.sanitize(this, fallback)
