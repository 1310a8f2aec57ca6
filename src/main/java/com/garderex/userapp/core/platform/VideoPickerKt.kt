/*
 * Defines the article video limits of 60 seconds and 49 MiB. validateArticleVideo checks duration
 * first, then size, and returns the first failing message or null.
 */
@file:JvmName("VideoPickerKt")

package com.garderex.userapp.core.platform

const val ARTICLE_VIDEO_MAX_DURATION_MILLIS = 60_000L

const val ARTICLE_VIDEO_MAX_UPLOAD_BYTES = 49L * 1024L * 1024L

fun validateArticleVideo(durationMillis: Long?, byteCount: Long): String? = when {
    durationMillis != null && durationMillis > ARTICLE_VIDEO_MAX_DURATION_MILLIS -> "视频时长不能超过60秒"
    byteCount > ARTICLE_VIDEO_MAX_UPLOAD_BYTES -> "视频不能超过49MB，请选择较短或已压缩的视频"
    else -> null
}
