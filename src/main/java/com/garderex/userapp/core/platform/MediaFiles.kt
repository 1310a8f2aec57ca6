/*
 * Byte caps for reading media; for example, images are capped at 15,728,640 bytes.
 */
package com.garderex.userapp.core.platform

internal const val MAX_IMAGE_BYTES: Long = 15L * 1024L * 1024L
internal const val MAX_VIDEO_BYTES: Long = 200L * 1024L * 1024L
internal const val MAX_DOCUMENT_BYTES: Long = 50L * 1024L * 1024L
