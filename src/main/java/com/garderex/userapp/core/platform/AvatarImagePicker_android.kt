/*
 * Copies the avatar source in buffer-sized chunks and throws IllegalArgumentException when the
 * running total passes 50 MB or nothing was read.
 */
package com.garderex.userapp.core.platform

import java.io.InputStream
import java.io.OutputStream

fun copyAvatarSource(input: InputStream, output: OutputStream) {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        total += read
        require(total <= 50 * 1024 * 1024L) { "Avatar source exceeds 50 MB" }
        output.write(buffer, 0, read)
    }
    require(total > 0L) { "Selected image is empty" }
}
