/*
 * States published by AudioRecorder, where FAILED stays until a later start, stop or cancel.
 */
package com.garderex.userapp.core.platform

enum class AudioState { IDLE, RECORDING, PLAYING, FAILED }
