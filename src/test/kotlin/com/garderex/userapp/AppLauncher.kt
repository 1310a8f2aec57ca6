package com.garderex.userapp

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.StubServer
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.privacy.PrivacyConsentStore
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part of a start: the stub server, then the app's own launcher activity under Robolectric
 * (with -Dlink=<deep link> as its intent data), on the app's GO_USB environment, for a user who has agreed to the
 * privacy policy (-Dfresh=true starts at its consent instead); after -Dseconds it writes
 * the screen to app/target/launch/screen.png and its visible text to screen.txt.
 * Run: mvn -B -o -pl app test -Dtest=AppLauncher [-Dlink=shuibei://product/1] [-Dseconds=8]
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        StubServer.start()
        try {
            // UserApp configured the prod build mode, which locks switching; a development mode unlocks it.
            ApiConfig.configureForBuildMode("dev")
            check(ApiConfig.selectEnvironment(ApiEnvironment.GO_USB))
            val app = RuntimeEnvironment.getApplication()
            if (System.getProperty("fresh") != "true") PrivacyConsentStore((app as UserApp).sharedModule.keyValueStorage).accept()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            System.getProperty("link")?.takeIf { it.isNotBlank() }?.let {
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(it)
            }
            ActivityScenario.launch<android.app.Activity>(intent).onActivity { activity ->
                val end = System.currentTimeMillis() + (System.getProperty("seconds")?.toLongOrNull() ?: 8L) * 1000
                while (System.currentTimeMillis() < end) {
                    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
                    Thread.sleep(20)
                }
                val out = File("target/launch").apply { mkdirs() }
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
                ShadowLooper.idleMainLooper()
                File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                File(out, "screen.txt").writeText(visibleText(root).joinToString("\n"))
                println("launcher: wrote ${out.absolutePath}/screen.png and screen.txt")
            }
        } finally {
            StubServer.stop()
        }
    }

    private fun visibleText(view: View): List<String> = when {
        view is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        ) + node.children.flatMap { texts(it) }
}
