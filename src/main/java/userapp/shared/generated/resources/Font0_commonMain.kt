/*
 * Declares five font resources as extension properties on Res.font, each pointing at one .ttf file
 * under the module's resource directory, and registers them by name into a map the caller
 * supplies. Because every property uses by lazy, its FontResource is built only on first access,
 * so calling _collectCommonMainFont0Resources creates all five at once. The map keys are the
 * property names without the "font:" prefix that the resource ids carry.
 */
package userapp.shared.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi

/**
 * This prefix has to match the one in Res.readBytes and Res.getUri, or fonts and raw reads would
 * resolve against different directories.
 */
private const val MD: String = "composeResources/userapp.shared.generated.resources/"

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.font.common_status_noto_sans_sc: org.jetbrains.compose.resources.FontResource  by lazy {
      // The id "font:name", the file path and the property name all repeat the same name, so
      // renaming one font means changing all three and its map key.
      org.jetbrains.compose.resources.FontResource("font:common_status_noto_sans_sc", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}font/common_status_noto_sans_sc.ttf", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.font.material_symbols_outlined: org.jetbrains.compose.resources.FontResource  by lazy {
      org.jetbrains.compose.resources.FontResource("font:material_symbols_outlined", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}font/material_symbols_outlined.ttf", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.font.mine_vip_noto_bold: org.jetbrains.compose.resources.FontResource  by lazy {
      org.jetbrains.compose.resources.FontResource("font:mine_vip_noto_bold", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}font/mine_vip_noto_bold.ttf", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.font.mine_vip_noto_regular: org.jetbrains.compose.resources.FontResource  by lazy {
      org.jetbrains.compose.resources.FontResource("font:mine_vip_noto_regular", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}font/mine_vip_noto_regular.ttf", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.font.uniicons: org.jetbrains.compose.resources.FontResource  by lazy {
      org.jetbrains.compose.resources.FontResource("font:uniicons", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}font/uniicons.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("common_status_noto_sans_sc", Res.font.common_status_noto_sans_sc)
  map.put("material_symbols_outlined", Res.font.material_symbols_outlined)
  map.put("mine_vip_noto_bold", Res.font.mine_vip_noto_bold)
  map.put("mine_vip_noto_regular", Res.font.mine_vip_noto_regular)
  map.put("uniicons", Res.font.uniicons)
}
