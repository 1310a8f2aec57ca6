/*
 * Platform operations the capability tests call: permission requests, opening settings, saving,
 * capturing and picking media, audio recording and a payment probe. Picking an image or file may
 * yield null.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.platform.AppPermission
import com.garderex.userapp.core.platform.CapabilityProbeResult
import com.garderex.userapp.core.platform.PermissionStatus
import com.garderex.userapp.core.platform.PickedFile
import com.garderex.userapp.core.platform.PickedImage
import com.garderex.userapp.core.platform.RecordedAudio

import java.io.FileNotFoundException

interface CapabilityTestActions {
    suspend fun requestPermission(permission: AppPermission): PermissionStatus
    fun openSettings(): Boolean
    suspend fun saveTestImage(): CapabilityProbeResult
    /**
     * Callers must handle FileNotFoundException here and from pickFile.
     */
    @Throws(FileNotFoundException::class)
    suspend fun capturePhoto(): PickedImage?
    suspend fun pickImage(): PickedImage?
    @Throws(FileNotFoundException::class)
    suspend fun pickFile(): PickedFile?
    suspend fun startRecording(): Boolean
    suspend fun stopRecording(): RecordedAudio?
    fun cancelRecording()
    fun probePayment(): CapabilityProbeResult
}
