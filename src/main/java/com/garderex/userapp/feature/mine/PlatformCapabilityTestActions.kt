/*
 * Gives the "mine" feature's capability-test screen one object that forwards each
 * CapabilityTestActions call to a platform helper, returning its result unchanged. Permission
 * requests and settings go to the permission manager, photo and file choosing go to the capture
 * and picker helpers, and recording goes to the audio recorder. Null results from capture, pick or
 * stop are passed through as they come.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.platform.AppPermission
import com.garderex.userapp.core.platform.AudioRecorder
import com.garderex.userapp.core.platform.CameraCapture
import com.garderex.userapp.core.platform.CapabilityProbeResult
import com.garderex.userapp.core.platform.FilePicker
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.platform.PermissionManager
import com.garderex.userapp.core.platform.PermissionStatus
import com.garderex.userapp.core.platform.PickedFile
import com.garderex.userapp.core.platform.PickedImage
import com.garderex.userapp.core.platform.RecordedAudio
import com.garderex.userapp.core.platform.probeAlipayCapability
import com.garderex.userapp.core.platform.saveTestImageToPhotoLibrary

/**
 * Each default argument builds its own helper, so two instances made without arguments share no
 * helper state unless callers pass the same objects in.
 */
class PlatformCapabilityTestActions(
    private val permissionManager: PermissionManager = PermissionManager(),
    private val cameraCapture: CameraCapture = CameraCapture(),
    private val imagePicker: ImagePicker = ImagePicker(),
    private val filePicker: FilePicker = FilePicker(),
    private val audioRecorder: AudioRecorder = AudioRecorder()
) : CapabilityTestActions {

    override suspend fun requestPermission(permission: AppPermission): PermissionStatus {
        return permissionManager.request(permission)
    }

    override fun openSettings(): Boolean {
        return permissionManager.openSettings()
    }

    override suspend fun capturePhoto(): PickedImage? {
        return cameraCapture.capturePhoto()
    }

    override suspend fun pickImage(): PickedImage? {
        return imagePicker.pickImage()
    }

    override suspend fun pickFile(): PickedFile? {
        return filePicker.pickFile()
    }

    /**
     * Start, stop and cancel all go to the one audioRecorder field, so a recording begun here can
     * only be stopped or cancelled through this same instance.
     */
    override suspend fun startRecording(): Boolean {
        return audioRecorder.start()
    }

    override suspend fun stopRecording(): RecordedAudio? {
        return audioRecorder.stop()
    }

    override fun cancelRecording() {
        audioRecorder.cancel()
    }

    /**
     * These two call top-level platform functions directly rather than an injected helper, so
     * swapping constructor arguments does not change them.
     */
    override suspend fun saveTestImage(): CapabilityProbeResult {
        return saveTestImageToPhotoLibrary()
    }

    override fun probePayment(): CapabilityProbeResult {
        return probeAlipayCapability()
    }

}
