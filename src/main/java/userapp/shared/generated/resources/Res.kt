/*
 * Res is the module's resource root: readBytes and getUri prepend the resource directory to a
 * relative path, and the empty nested objects act as receivers for extension properties, such as
 * the fonts declared on Res.font.
 */
package userapp.shared.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi

object Res {
  // Paths are relative to this module's compose resources directory.
  @OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray = org.jetbrains.compose.resources.readResourceBytes("composeResources/userapp.shared.generated.resources/" + path)

  object drawable

  object array

  object plurals

  object string

  @OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
  fun getUri(path: String): String = org.jetbrains.compose.resources.getResourceUri("composeResources/userapp.shared.generated.resources/" + path)

  object font
}
