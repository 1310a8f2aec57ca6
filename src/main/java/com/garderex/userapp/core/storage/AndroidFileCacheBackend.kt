/*
 * Stores cache data as files in a per-namespace folder inside the app's private cache directory.
 * Every name passes through target, which accepts only lowercase hex followed by ".cache", so
 * reads, writes and deletes stay directly under root. Writes go through AtomicFile, so a reader
 * sees either the old bytes or the new bytes.
 */
package com.garderex.userapp.core.storage

import android.content.Context
import android.util.AtomicFile
import java.io.File

/** 基于 Android 私有缓存目录的文件缓存后端。 */
class AndroidFileCacheBackend(
    context: Context,
    namespace: String = DEFAULT_NAMESPACE,
) : FileCacheBackend {
    /**
     * Characters other than letters, digits, dot, underscore and dash become underscores, so "a/b"
     * becomes "a_b". mkdirs returns false when the folder already exists, which is why isDirectory
     * is also checked.
     */
    private val root: File = File(context.applicationContext.cacheDir, "managed/${sanitize(namespace)}").apply {
        if (!mkdirs() && !isDirectory) {
            throw IllegalStateException("无法创建缓存目录")
        }
    }

    override fun read(name: String): ByteArray? {
        val file = target(name)
        if (!file.isFile) return null
        return file.readBytes()
    }

    override fun writeAtomically(name: String, bytes: ByteArray) {
        val atomicFile = AtomicFile(target(name))
        val output = atomicFile.startWrite()
        try {
            output.write(bytes)
            output.flush()
            atomicFile.finishWrite(output)
        } catch (throwable: Throwable) {
            // failWrite discards the partial data before the error is rethrown, which leaves any
            // earlier file intact.
            atomicFile.failWrite(output)
            throw throwable
        }
    }

    override fun delete(name: String): Boolean {
        val file = target(name)
        // A file that does not exist counts as deleted, so calling delete again still returns
        // true.
        return !file.exists() || file.delete()
    }

    override fun list(): List<CacheFileInfo> = root.listFiles().orEmpty()
        .filter { file ->
            file.isFile &&
                file.name.endsWith(".cache")
        }
        .map { file ->
            CacheFileInfo(
                name = file.name,
                sizeBytes = file.length(),
                modifiedAtMs = file.lastModified(),
            )
        }

    private fun target(name: String): File {
        require(SAFE_FILE_NAME.matches(name)) { "非法缓存文件名" }
        return File(root, name)
    }

    private fun sanitize(value: String): String = value.replace(Regex("[^a-zA-Z0-9._-]"), "_")

    private companion object {
        const val DEFAULT_NAMESPACE = "default"
        val SAFE_FILE_NAME = Regex("[a-f0-9]+\\.cache")
    }
}
