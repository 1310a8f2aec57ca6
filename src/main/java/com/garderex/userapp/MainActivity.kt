/*
 * Wires each Android activity-result launcher into a static bridge object and then hosts the
 * Compose UI. Each launcher is registered as a field initializer, so it exists before the activity
 * is started, as the Activity Result API requires. onCreate gives every bridge a lambda that
 * launches its launcher, and each registered callback sends the result back to the same bridge.
 * The composed tree provides sharedModule to the nav graph, lays a timed splash image over it on
 * fresh launches, and runs deferred startup work once the primary screen reports ready. Deep-link
 * strings from the launch intent and from later intents go to DeepLinkCenter, and onStart/onStop
 * report foreground state to AppLifecycle.
 */
package com.garderex.userapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.lifecycle.lifecycleScope
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.core.platform.AndroidAlipayPaymentBridge
import com.garderex.userapp.core.platform.AndroidAudioRecorderBridge
import com.garderex.userapp.core.platform.AndroidAvatarCropBridge
import com.garderex.userapp.core.platform.AndroidBarcodeScannerBridge
import com.garderex.userapp.core.platform.AndroidCameraBridge
import com.garderex.userapp.core.platform.AndroidClipboardTextReaderBridge
import com.garderex.userapp.core.platform.AndroidFilePickerBridge
import com.garderex.userapp.core.platform.AndroidImagePickerBridge
import com.garderex.userapp.core.platform.AndroidPermissionBridge
import com.garderex.userapp.core.platform.AndroidVideoPickerBridge
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.WeChatAuth
import com.garderex.userapp.core.telemetry.PerformanceDiagnostics
import com.garderex.userapp.core.telemetry.LAUNCH_SPLASH_MIN_DURATION_MILLIS
import com.garderex.userapp.core.privacy.PrivacyConsentGate
import com.garderex.userapp.core.privacy.PrivacyConsentStore
import com.garderex.userapp.core.ui.AppDesignViewport
import com.garderex.userapp.core.ui.ShuibeiTheme
import com.garderex.userapp.navigation.DeepLinkCenter
import com.garderex.userapp.service.live.AliyunLiveService
import com.garderex.userapp.ui.navigation.AppNavGraph
import com.garderex.userapp.update.AndroidAppUpdateCoordinator
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.delay

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Injected by Hilt, but its SDK is only initialized from onPrimaryScreenReady, after the first
     * screen is ready.
     */
    @Inject
    lateinit var aliyunLiveService: AliyunLiveService

    /**
     * Read only after super.onCreate: it is provided to the UI through LocalSharedModule and
     * supplies the config API for the update check.
     */
    @Inject
    lateinit var sharedModule: SharedModule

    // 图片选择器
    private val pickMediaLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        AndroidImagePickerBridge.onResult(uri)
    }

    // 多图选择器（最多8张）
    private val pickMultipleMediaLauncher = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 8)
    ) { uris: List<Uri> ->
        AndroidImagePickerBridge.onMultipleResult(uris)
    }

    // 视频选择器
    private val pickVideoLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        AndroidVideoPickerBridge.onResult(uri)
    }

    // 权限请求器
    private var requestedPermission: String? = null
    /**
     * RequestPermission reports only a boolean, so the callback pairs it with the name stored in
     * requestedPermission. If that name is null when a result arrives, no bridge call is made.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        requestedPermission?.let { permission ->
            AndroidPermissionBridge.onResult(permission, isGranted)
        }
        // Cleared after every result, so the next result cannot be reported under an earlier
        // permission name.
        requestedPermission = null
    }

    // 相机拍照
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success: Boolean ->
        AndroidCameraBridge.onResult(success)
    }

    /**
     * Forwards the raw resultCode and data Intent, leaving it to AndroidAvatarCropBridge to
     * interpret them.
     */
    private val avatarCropLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        AndroidAvatarCropBridge.onResult(result.resultCode, result.data)
    }

    // 文件选择器
    private val fileLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        AndroidFilePickerBridge.onResult(uri)
    }

    /**
     * Like the crop launcher, this passes the untouched result code and Intent to the scanner
     * bridge.
     */
    private val barcodeScannerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        AndroidBarcodeScannerBridge.onResult(result.resultCode, result.data)
    }

    /**
     * Lazy, so the coordinator is only built on the first checkOnce call in onPrimaryScreenReady.
     */
    private val updateCoordinator by lazy { AndroidAppUpdateCoordinator(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Taken before enableEdgeToEdge and super.onCreate, so the recorded start time includes
        // that work.
        val activityCreateStart = SystemClock.elapsedRealtime()
        (application as UserApp).recordActivityStarted(activityCreateStart)
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // 初始化图片选择器与剪贴板上下文
        AndroidImagePickerBridge.setAppContext(applicationContext)
        AndroidClipboardTextReaderBridge.setAppContext(applicationContext)
        // 注入单图选择 launcher
        AndroidImagePickerBridge.setLauncher {
            // These lambdas capture this activity's launchers, so a recreated activity registers
            // its own launchers with the bridges again.
            pickMediaLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        }
        // 初始化视频选择器上下文
        AndroidVideoPickerBridge.setAppContext(applicationContext)
        AndroidVideoPickerBridge.setLauncher {
            pickVideoLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
            )
        }
        // 注入多图选择 launcher
        AndroidImagePickerBridge.setMultipleLauncher {
            pickMultipleMediaLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        }

        AndroidAudioRecorderBridge.setAppContext(applicationContext)

        // 初始化权限桥接
        AndroidPermissionBridge.setActivity(this)
        // The name must be stored before launch, because the callback reads it when the result
        // comes back.
        AndroidPermissionBridge.setLauncher { permission ->
            requestedPermission = permission
            permissionLauncher.launch(permission)
        }

        // 初始化相机桥接
        AndroidCameraBridge.setAppContext(applicationContext)
        // The bridge supplies the target Uri. TakePicture writes the photo there and the callback
        // reports only success or failure.
        AndroidCameraBridge.setLauncher { uri ->
            cameraLauncher.launch(uri)
        }

        AndroidAvatarCropBridge.setAppContext(applicationContext)
        AndroidAvatarCropBridge.setLauncher { intent ->
            avatarCropLauncher.launch(intent)
        }

        // 初始化文件选择器桥接
        AndroidFilePickerBridge.setAppContext(applicationContext)
        // mimeTypes is the array of types that OpenDocument lets the user choose from.
        AndroidFilePickerBridge.setLauncher { mimeTypes ->
            fileLauncher.launch(mimeTypes)
        }

        // The scanner bridge receives only a launcher here, and no context.
        AndroidBarcodeScannerBridge.setLauncher { intent ->
            barcodeScannerLauncher.launch(intent)
        }

        // The provider returns this activity each time it is called, instead of a copy captured
        // once.
        AndroidAlipayPaymentBridge.setActivityProvider { this }
        WeChatAuth.initialize(applicationContext)
        // The IM session, the unread notice counts and the live login follow the signed-in account from here on.
        sharedModule.startImSession()
        sharedModule.startLiveLogin()

        setContent {
            AppDesignViewport(
                modifier = Modifier
                    .fillMaxSize()
                    .semantics { testTagsAsResourceId = true }
            ) {
                ShuibeiTheme {
                    // True only on a fresh launch. After recreation, rememberSaveable restores the
                    // saved value, so once the splash has been hidden it stays hidden.
                    var showLaunchSplash by rememberSaveable { mutableStateOf(savedInstanceState == null) }
                    Box(modifier = Modifier.fillMaxSize()) {
                        // Keyed on Unit, so it runs once when this Box first enters composition
                        // and records the first-compose time.
                        LaunchedEffect(Unit) {
                            (application as UserApp).recordFirstCompose(SystemClock.elapsedRealtime())
                        }
                        // Nothing of the app starts before the current privacy consent version is accepted.
                        val consent = remember { PrivacyConsentStore(sharedModule.keyValueStorage) }
                        var consented by remember { mutableStateOf(consent.isAccepted()) }
                        if (!consented) {
                            PrivacyConsentGate(onAccept = { consent.accept(); consented = true })
                        } else {
                            CompositionLocalProvider(LocalSharedModule provides sharedModule) {
                                // This startup work runs inside the ready callback, not in onCreate.
                                // The update check uses lifecycleScope, so it is cancelled when the
                                // activity is destroyed.
                                AppNavGraph(
                                    onPrimaryScreenReady = {
                                        (application as UserApp).enablePerformanceMonitoring()
                                        aliyunLiveService.initSDK()
                                        updateCoordinator.checkOnce(
                                            scope = lifecycleScope,
                                            api = sharedModule.miniProgramConfigApi()
                                        )
                                    },
                                )
                            }
                        }
                        // The image is declared after the nav graph in the same Box, so it is
                        // drawn on top while the graph composes underneath.
                        if (showLaunchSplash) {
                            Image(
                                painter = painterResource(R.drawable.launch_splash),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                            // This effect lives inside the if block, so it leaves composition
                            // together with the splash image.
                            LaunchedEffect(Unit) {
                                val splashStart = SystemClock.elapsedRealtime()
                                delay(LAUNCH_SPLASH_MIN_DURATION_MILLIS)
                                // The recorded value is the real elapsed time, not the constant
                                // delay. For example, 1200 ms of delay plus 15 ms of scheduling
                                // lag records 1215.
                                PerformanceDiagnostics.recordStartupStage(
                                    "android",
                                    "launch_splash_visible_ms",
                                    SystemClock.elapsedRealtime() - splashStart,
                                )
                                // Hiding the splash removes both the image and this effect on the
                                // next recomposition.
                                showLaunchSplash = false
                            }
                        }
                    }
                }
            }
        }
        // 处理 deep link
        intent?.dataString?.let { DeepLinkCenter.accept(it) }
    }

    override fun onStart() {
        super.onStart()
        // Foreground is marked after super.onStart, once the activity has started.
        AppLifecycle.markForeground()
    }

    override fun onStop() {
        // Background is marked before super.onStop runs.
        AppLifecycle.markBackground()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new one. Its data string, if there is
        // one, is then sent as a deep link, and an intent without data is ignored.
        setIntent(intent)
        intent.dataString?.let { DeepLinkCenter.accept(it) }
    }
}
