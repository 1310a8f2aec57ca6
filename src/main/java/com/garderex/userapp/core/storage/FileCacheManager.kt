/*
 * Stores byte arrays as files through a backend, each wrapped in a header with creation time,
 * time-to-live, payload length and CRC-32. Every public call runs on the IO dispatcher under one
 * mutex, so a read-check-delete or write-then-evict sequence never interleaves with another call.
 * put writes atomically and then evicts the oldest files; get and removeExpired delete entries
 * that fail validation or have expired.
 */
package com.garderex.userapp.core.storage

import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FileCacheManager(
    private val backend: FileCacheBackend,
    private val dispatchers: DispatcherProvider,
    private val policy: FileCachePolicy = FileCachePolicy(),
    private val now: () -> Long = ::currentTimeMillis,
) {
    /**
     * Not reentrant: helpers called inside withIoLock, such as evictToCapacity, must not take it
     * again.
     */
    private val mutex = Mutex()

    /**
     * The size check covers only the payload against maxBytes; after the write, evictToCapacity
     * trims older files until the listed total fits.
     */
    suspend fun put(key: String, bytes: ByteArray, ttlMs: Long = policy.defaultTtlMs) {
        withIoLock {
            require(key.isNotBlank()) { "缓存 key 不能为空" }
            require(ttlMs > 0) { "ttlMs 必须大于 0" }
            require(bytes.size <= policy.maxBytes) { "单个缓存文件超过总容量上限" }
            backend.writeAtomically(
                name = fileName(key),
                bytes = encode(payload = bytes, createdAtMs = now(), ttlMs = ttlMs),
            )
            evictToCapacity()
        }
    }

    suspend fun get(key: String): ByteArray? = withIoLock {
        val fileName = fileName(key)
        val encoded = backend.read(fileName) ?: return@withIoLock null
        val decoded = decode(encoded)
        // An entry expires exactly at createdAtMs + ttlMs: created at 1000 with ttl 500, it is
        // gone once now() returns 1500. Corrupt files are deleted on the same path.
        if (decoded == null || now() - decoded.createdAtMs >= decoded.ttlMs) {
            backend.delete(fileName)
            return@withIoLock null
        }
        decoded.payload
    }

    suspend fun remove(key: String): Boolean = withIoLock {
        backend.delete(fileName(key))
    }

    suspend fun clear() {
        withIoLock {
            backend.list().forEach { backend.delete(it.name) }
        }
    }

    suspend fun removeExpired(): Int = withIoLock {
        var removed = 0
        backend.list().forEach { file ->
            val decoded = backend.read(file.name)?.let(::decode)
            val expired = decoded == null || now() - decoded.createdAtMs >= decoded.ttlMs
            // Counts only deletes that report success; unreadable or undecodable files are treated
            // as expired.
            if (expired && backend.delete(file.name)) removed += 1
        }
        removed
    }

    suspend fun stats(): FileCacheStats = withIoLock {
        val files = backend.list()
        // totalBytes sums the listed file sizes, which cover the encoded files including their
        // headers.
        FileCacheStats(fileCount = files.size, totalBytes = files.sumOf { it.sizeBytes })
    }

    // Deletes the oldest files first until the total size fits the policy limit.
    private fun evictToCapacity() {
        // Sorting by modification time puts the oldest first; a failed delete leaves totalBytes
        // unchanged and the loop moves on to the next file.
        val files = backend.list().sortedBy { it.modifiedAtMs }.toMutableList()
        var totalBytes = files.sumOf { it.sizeBytes }
        files.forEach { file ->
            if (totalBytes <= policy.maxBytes) return
            if (backend.delete(file.name)) totalBytes -= file.sizeBytes
        }
    }

    /**
     * block is not suspending, so backend calls run as blocking work on the IO dispatcher while
     * the mutex is held.
     */
    private suspend fun <T> withIoLock(block: () -> T): T = withContext(dispatchers.io) {
        mutex.withLock { block() }
    }

    // Layout: magic(4) | createdAtMs(8) | ttlMs(8) | payload size(4) | crc32(4) | payload, big-endian.
    private fun encode(payload: ByteArray, createdAtMs: Long, ttlMs: Long): ByteArray {
        val encoded = ByteArray(HEADER_SIZE + payload.size)
        MAGIC.copyInto(encoded, destinationOffset = 0)
        writeLong(encoded, offset = 4, value = createdAtMs)
        writeLong(encoded, offset = 12, value = ttlMs)
        writeInt(encoded, offset = 20, value = payload.size)
        writeInt(encoded, offset = 24, value = crc32(payload))
        payload.copyInto(encoded, destinationOffset = HEADER_SIZE)
        return encoded
    }

    private fun decode(encoded: ByteArray): Decoded? {
        // Inputs shorter than the header or lacking the marker are rejected before any field is
        // read, so the reads below stay in bounds.
        if (encoded.size < HEADER_SIZE || !encoded.copyOfRange(0, 4).contentEquals(MAGIC)) return null
        val createdAtMs = readLong(encoded, offset = 4)
        val ttlMs = readLong(encoded, offset = 12)
        val payloadSize = readInt(encoded, offset = 20)
        val expectedCrc = readInt(encoded, offset = 24)
        // The stored length must match exactly: a 10-byte payload needs a 38-byte file, so
        // truncated or padded files return null.
        if (createdAtMs < 0 || ttlMs <= 0 || payloadSize < 0 || encoded.size != HEADER_SIZE + payloadSize) return null
        val payload = encoded.copyOfRange(HEADER_SIZE, encoded.size)
        if (crc32(payload) != expectedCrc) return null
        return Decoded(createdAtMs = createdAtMs, ttlMs = ttlMs, payload = payload)
    }

    // Hex encoding of the UTF-8 key, so any key maps to a safe file name.
    private fun fileName(key: String): String =
        key.encodeToByteArray().joinToString(separator = "") { byte ->
            byte.toUByte().toString(radix = 16).padStart(length = 2, padChar = '0')
        } + ".cache"

    private fun writeLong(bytes: ByteArray, offset: Int, value: Long) {
        for (i in 0 until 8) {
            bytes[offset + i] = (value ushr (56 - i * 8)).toByte()
        }
    }

    private fun readLong(bytes: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 8) {
            // Masking with 0xff stops sign extension, so a byte 0x80 adds 128 rather than setting
            // all the high bits.
            value = (value shl 8) or (bytes[offset + i].toLong() and 0xff)
        }
        return value
    }

    private fun writeInt(bytes: ByteArray, offset: Int, value: Int) {
        for (i in 0 until 4) {
            bytes[offset + i] = (value ushr (24 - i * 8)).toByte()
        }
    }

    private fun readInt(bytes: ByteArray, offset: Int): Int {
        var value = 0
        for (i in 0 until 4) {
            value = (value shl 8) or (bytes[offset + i].toInt() and 0xff)
        }
        return value
    }

    // Standard CRC-32 (reflected polynomial 0xEDB88320).
    private fun crc32(bytes: ByteArray): Int {
        var crc = 0xffffffff.toInt()
        bytes.forEach { byte ->
            crc = crc xor (byte.toInt() and 0xff)
            repeat(8) {
                // Each bit step shifts right and XORs in the polynomial only when the dropped low
                // bit was 1.
                val mask = if (crc and 1 == 0) 0 else 0xedb88320.toInt()
                crc = (crc ushr 1) xor mask
            }
        }
        return crc.inv()
    }

    private data class Decoded(
        val createdAtMs: Long,
        val ttlMs: Long,
        val payload: ByteArray,
    )

    private companion object {
        val MAGIC = byteArrayOf('S'.code.toByte(), 'B'.code.toByte(), 'C'.code.toByte(), 1)

        @Deprecated("仅供编码格式测试和调试使用")
        const val HEADER_SIZE = 28
    }
}
