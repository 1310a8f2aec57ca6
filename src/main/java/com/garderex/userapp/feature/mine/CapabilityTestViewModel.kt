/*
 * Runs device capability checks (permissions, camera capture, image save, image upload, file pick,
 * audio recording and payment probing) and shows each outcome as a success flag with a user
 * message. Events enter through handleEvent. A Run event goes to runTest, which marks the item as
 * running, dispatches to execute, turns any thrown error into a failed result, stores it for that
 * item and then clears the running marker. The recording flag in state lets the audio item toggle
 * between starting and stopping, and cancelRecording resets that flag when the page is left or the
 * view model is cleared.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AppPermission
import com.garderex.userapp.core.platform.CapabilityProbeResult
import com.garderex.userapp.core.platform.PermissionStatus
import com.garderex.userapp.core.platform.PickedImage
import com.garderex.userapp.core.platform.getUserMessage
import com.garderex.userapp.core.util.toSafeUserMessage

import java.io.FileNotFoundException

class CapabilityTestViewModel(
    private val actions: CapabilityTestActions,
    private val uploadImage: suspend (PickedImage) -> ApiResult<String>,
) : MviViewModel<CapabilityTestState, CapabilityTestEvent, CapabilityTestEffect>(
    initialState = CapabilityTestState(),
) {

    override fun handleEvent(event: CapabilityTestEvent) {
        when (event) {
            is CapabilityTestEvent.Run -> runTest(event.item)
            CapabilityTestEvent.OpenSettings -> {
                // openSettings returns a Boolean that fills only the single result field; this
                // outcome is not added to the per-item results map.
                val opened = actions.openSettings()
                updateState {
                    copy(
                        result = CapabilityTestResult(
                            success = opened,
                            message = if (opened) "已打开系统设置" else "无法打开系统设置",
                        ),
                    )
                }
            }
            // Cancelling here also clears runningItem, so a test can be started again after
            // returning to the page.
            CapabilityTestEvent.LeavePage -> cancelRecording()
        }
    }

    override fun onCleared() {
        // Recording is cancelled before the parent's own cleanup runs.
        cancelRecording()
        super.onCleared()
    }

    private fun cancelRecording() {
        actions.cancelRecording()
        // Clearing runningItem releases the single-test guard in runTest, even if a test coroutine
        // is still running.
        updateState { copy(runningItem = null, recording = false) }
    }

    private fun runTest(item: CapabilityTestItem) {
        // Only one test runs at a time; a Run event that arrives while another item is running is
        // dropped, not queued.
        if (currentState.runningItem != null) return
        launch {
            updateState { copy(runningItem = item) }
            // runCatching catches every Throwable from execute, including the
            // FileNotFoundException declared on it, and turns it into a failed result with a
            // sanitized message that falls back to a fixed text.
            val result = runCatching {
                execute(item)
            }.getOrElse { throwable ->
                CapabilityTestResult(
                    success = false,
                    message = throwable.message.toSafeUserMessage("测试失败"),
                )
            }
            // The result is recorded before runningItem is cleared, so the outcome is already in
            // state when the item stops showing as running.
            record(item, result)
            updateState { copy(runningItem = null) }
        }
    }

    @Throws(FileNotFoundException::class)
    private suspend fun execute(item: CapabilityTestItem): CapabilityTestResult =
        when (item) {
            CapabilityTestItem.CAMERA_PERMISSION -> permission(AppPermission.CAMERA)
            CapabilityTestItem.PHOTO_PERMISSION -> permission(AppPermission.PHOTOS)
            CapabilityTestItem.MICROPHONE_PERMISSION -> permission(AppPermission.MICROPHONE)
            CapabilityTestItem.NOTIFICATION_PERMISSION -> permission(AppPermission.NOTIFICATIONS)
            CapabilityTestItem.CAMERA_CAPTURE -> {
                val status = actions.requestPermission(AppPermission.CAMERA)
                // Any status other than GRANTED fails without opening the camera, and the message
                // is prefixed with the camera label.
                if (status != PermissionStatus.GRANTED) {
                    CapabilityTestResult(
                        success = false,
                        message = "相机权限：${status.getUserMessage()}",
                    )
                } else {
                    val image = actions.capturePhoto()
                    if (image != null) {
                        CapabilityTestResult(
                            success = true,
                            message = "拍照成功：${image.fileName}，${image.bytes.size.toReadableBytes()}",
                        )
                    } else {
                        CapabilityTestResult(success = false, message = "未取得照片（已取消或相机不可用）")
                    }
                }
            }

            CapabilityTestItem.PHOTO_SAVE -> actions.saveTestImage().toUiResult()
            CapabilityTestItem.PHOTO_UPLOAD -> {
                // A null pick returns early from execute as a failure, so uploadImage is never
                // called.
                val image = actions.pickImage()
                    ?: return CapabilityTestResult(success = false, message = "未选择图片")
                // Success shows the returned data string, Error shows its code and message,
                // NetworkError shows its type, and Exception shows only a fixed text with no
                // details.
                when (val result = uploadImage(image)) {
                    is ApiResult.Success -> CapabilityTestResult(
                        success = true,
                        message = "上传成功：${result.data}",
                    )

                    is ApiResult.Error -> CapabilityTestResult(
                        success = false,
                        message = "上传失败(${result.code})：${result.message}",
                    )

                    is ApiResult.NetworkError -> CapabilityTestResult(
                        success = false,
                        message = "上传网络异常：${result.type}",
                    )

                    is ApiResult.Exception -> CapabilityTestResult(
                        success = false,
                        message = "上传异常",
                    )
                }
            }

            CapabilityTestItem.FILE_PICK -> {
                val file = actions.pickFile()
                if (file != null) {
                    CapabilityTestResult(
                        success = true,
                        message = "读取成功：${file.fileName}，${file.bytes.size.toReadableBytes()}",
                    )
                } else {
                    CapabilityTestResult(success = false, message = "未选择文件")
                }
            }

            CapabilityTestItem.AUDIO_RECORD -> {
                // Toggles: stops an ongoing recording, otherwise starts a new one.
                if (currentState.recording) {
                    val audio = actions.stopRecording()
                    // The flag is always cleared on the stop path, even when stopRecording returns
                    // null.
                    updateState { copy(recording = false) }
                    if (audio != null) {
                        CapabilityTestResult(
                            success = true,
                            message = "录音成功：${audio.durationMillis}ms，${audio.bytes.size.toReadableBytes()}",
                        )
                    } else {
                        CapabilityTestResult(success = false, message = "录音停止失败")
                    }
                } else {
                    val started = actions.startRecording()
                    // recording is set to whatever startRecording returned, so a failed start
                    // leaves it false and the next run tries to start again.
                    updateState { copy(recording = started) }
                    CapabilityTestResult(
                        success = started,
                        message = if (started) "正在录音" else "录音启动失败或权限未授权",
                    )
                }
            }

            CapabilityTestItem.PAYMENT -> actions.probePayment().toUiResult()
        }

    /**
     * success is true only for GRANTED; every status, granted or not, supplies its own user
     * message.
     */
    private suspend fun permission(permission: AppPermission): CapabilityTestResult {
        val status = actions.requestPermission(permission)
        return CapabilityTestResult(
            success = status == PermissionStatus.GRANTED,
            message = status.getUserMessage(),
        )
    }

    private fun record(item: CapabilityTestItem, result: CapabilityTestResult) {
        // Keyed by item, so running the same item again replaces its earlier entry in a new map.
        updateState { copy(results = results + (item to result)) }
    }

    /**
     * A probe result maps field for field: successful becomes success, and the message is passed
     * through unchanged.
     */
    private fun CapabilityProbeResult.toUiResult(): CapabilityTestResult =
        CapabilityTestResult(successful, message)

    /**
     * Integer division truncates: 1_572_864 bytes gives "1MB", 1536 gives "1KB" and 1023 gives
     * "1023B".
     */
    private fun Int.toReadableBytes(): String =
        when {
            this >= 1_048_576 -> "${this / 1_048_576}MB"
            this >= 1024 -> "${this / 1024}KB"
            else -> "${this}B"
        }
}
