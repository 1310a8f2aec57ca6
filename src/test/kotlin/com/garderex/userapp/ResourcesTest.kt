/*
 * Checks under Robolectric that Android resources and Compose multiplatform resources both load:
 * an app drawable, a string from a library, JPEG bytes, font bytes, and a string read from the cvr
 * file.
 */
package com.garderex.userapp

import android.graphics.BitmapFactory
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getDrawableResourceBytes
import org.jetbrains.compose.resources.getFontResourceBytes
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.common_label_no_messages_yet
import userapp.shared.generated.resources.launch_splash
import userapp.shared.generated.resources.material_symbols_outlined

// The linked Android resources (app and library) and the Compose resources on the class path load.
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun androidAndComposeResourcesLoad() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        assertNotNull(app.getDrawable(R.drawable.launch_splash))
        // This string comes from the Compose UI library's own resources, so linking reached the
        // library too.
        assertEquals("On", app.getString(androidx.compose.ui.R.string.state_on))

        val environment = getSystemResourceEnvironment()
        val jpg = getDrawableResourceBytes(environment, Res.drawable.launch_splash)
        // Decoding the bytes proves they are a real image, not merely a file that exists.
        assertNotNull(BitmapFactory.decodeByteArray(jpg, 0, jpg.size))
        val ttf = getFontResourceBytes(environment, Res.font.material_symbols_outlined)
        assertEquals(0x00010000, java.nio.ByteBuffer.wrap(ttf).int) // TrueType sfnt version
        // The string is read through the offset and size given in Extra_commonMain.
        assertEquals("暂无消息", getString(environment, Res.string.common_label_no_messages_yet))
    }
}
