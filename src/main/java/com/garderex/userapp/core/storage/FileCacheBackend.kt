/*
 * Lets cache code work with names and byte arrays while a platform class supplies the actual
 * files.
 */
package com.garderex.userapp.core.storage

/** 按文件名读取、原子写入、删除和列出缓存文件的平台后端。 */
interface FileCacheBackend {
    fun read(name: String): ByteArray?
    fun writeAtomically(name: String, bytes: ByteArray)
    fun delete(name: String): Boolean
    fun list(): List<CacheFileInfo>
}
