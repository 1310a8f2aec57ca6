/*
 * Caps applied by AudioRecorder: 5 MiB (5 × 1024 × 1024 bytes) and 60 seconds.
 */
@file:JvmName("AudioRecorderKt")

package com.garderex.userapp.core.platform

const val MAX_AUDIO_BYTES: Long = 5_242_880L

const val MAX_AUDIO_DURATION_MILLIS: Long = 60_000L
