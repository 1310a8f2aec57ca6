/*
 * The nine resources that callers name but the generated files above do not declare: the share and
 * chat icons of ShareGroupLinkScreen and PrivateChatScreenKt, and the empty-chat text. Their files
 * are drawable/<name>.xml and the one-line values/strings.commonMain.cvr, in the generator's format.
 */
package userapp.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

private const val MD: String = "composeResources/userapp.shared.generated.resources/"

private fun vectorDrawable(name: String) = DrawableResource("drawable:$name", setOf(ResourceItem(setOf(), "${MD}drawable/$name.xml", -1, -1)))

internal val Res.drawable.figma_back_arrow: DrawableResource by lazy { vectorDrawable("figma_back_arrow") }
internal val Res.drawable.figma_wechat_share: DrawableResource by lazy { vectorDrawable("figma_wechat_share") }
internal val Res.drawable.figma_copy_link: DrawableResource by lazy { vectorDrawable("figma_copy_link") }
internal val Res.drawable.figma_save_qr: DrawableResource by lazy { vectorDrawable("figma_save_qr") }
internal val Res.drawable.icon_play: DrawableResource by lazy { vectorDrawable("icon_play") }
internal val Res.drawable.icon_album: DrawableResource by lazy { vectorDrawable("icon_album") }
internal val Res.drawable.icon_camera: DrawableResource by lazy { vectorDrawable("icon_camera") }
internal val Res.drawable.icon_more: DrawableResource by lazy { vectorDrawable("icon_more") }

// offset 0 and size 52: the whole line "string|common_label_no_messages_yet|<base64 of 暂无消息>"
internal val Res.string.common_label_no_messages_yet: StringResource by lazy {
    StringResource("string:common_label_no_messages_yet", "common_label_no_messages_yet", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 0, 52)))
}
