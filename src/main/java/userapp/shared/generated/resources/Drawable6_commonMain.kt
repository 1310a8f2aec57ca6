/*
 * Declares eighteen drawable resources, each as an extension property on Res.drawable backed by a
 * private lazy delegate, so a DrawableResource object is created only when its property is first
 * read and is reused after that. The collector at the end reads every property, which forces all
 * eighteen delegates. It stores them by bare name into the map that ActualResourceCollectors
 * builds for Res.allDrawableResources. Each resource has exactly one file with no qualifiers,
 * under the shared MD prefix.
 */
package userapp.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Common prefix of every path below; joined with drawable/<name>.png it gives, for example,
 * composeResources/userapp.shared.generated.resources/drawable/video_collect_active.png.
 */
private const val MD: String = "composeResources/userapp.shared.generated.resources/"
/**
 * The default lazy mode is synchronized, so concurrent first reads from several threads still
 * build only one DrawableResource for this name.
 */
private val video_collect_activeDelegate: Lazy<DrawableResource> = lazy {
      // The id carries a drawable: prefix, while the collector's map key is the bare name. The set
      // holds a single ResourceItem with an empty qualifier set, so the same PNG serves every
      // configuration.
      DrawableResource(
    "drawable:video_collect_active",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/video_collect_active.png", -1, -1),
    )
)
}

/**
 * Reading this property goes through the delegate's getValue, so every access returns the same
 * instance built above.
 */
internal val Res.drawable.video_collect_active: DrawableResource by video_collect_activeDelegate

private val video_commentDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:video_comment",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/video_comment.png", -1, -1),
    )
)
}

internal val Res.drawable.video_comment: DrawableResource by video_commentDelegate

private val video_likeDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:video_like",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/video_like.png", -1, -1),
    )
)
}

internal val Res.drawable.video_like: DrawableResource by video_likeDelegate

private val video_like_activeDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:video_like_active",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/video_like_active.png", -1, -1),
    )
)
}

internal val Res.drawable.video_like_active: DrawableResource by video_like_activeDelegate

private val video_zuDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:video_zu",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/video_zu.png", -1, -1),
    )
)
}

internal val Res.drawable.video_zu: DrawableResource by video_zuDelegate

private val vip_task_buyDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:vip_task_buy",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/vip_task_buy.png", -1, -1),
    )
)
}

internal val Res.drawable.vip_task_buy: DrawableResource by vip_task_buyDelegate

private val vip_task_checkinDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:vip_task_checkin",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/vip_task_checkin.png", -1, -1),
    )
)
}

internal val Res.drawable.vip_task_checkin: DrawableResource by vip_task_checkinDelegate

private val vip_task_consumeDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:vip_task_consume",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/vip_task_consume.png", -1, -1),
    )
)
}

internal val Res.drawable.vip_task_consume: DrawableResource by vip_task_consumeDelegate

private val vip_task_profileDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:vip_task_profile",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/vip_task_profile.png", -1, -1),
    )
)
}

internal val Res.drawable.vip_task_profile: DrawableResource by vip_task_profileDelegate

private val vip_task_sellDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:vip_task_sell",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/vip_task_sell.png", -1, -1),
    )
)
}

internal val Res.drawable.vip_task_sell: DrawableResource by vip_task_sellDelegate

private val vip_task_upgradeDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:vip_task_upgrade",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/vip_task_upgrade.png", -1, -1),
    )
)
}

internal val Res.drawable.vip_task_upgrade: DrawableResource by vip_task_upgradeDelegate

private val wallet_jgDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:wallet_jg",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/wallet_jg.png", -1, -1),
    )
)
}

internal val Res.drawable.wallet_jg: DrawableResource by wallet_jgDelegate

private val wallet_jjDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:wallet_jj",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/wallet_jj.png", -1, -1),
    )
)
}

internal val Res.drawable.wallet_jj: DrawableResource by wallet_jjDelegate

private val wallet_mcDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:wallet_mc",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/wallet_mc.png", -1, -1),
    )
)
}

internal val Res.drawable.wallet_mc: DrawableResource by wallet_mcDelegate

private val wallet_tlDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:wallet_tl",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/wallet_tl.png", -1, -1),
    )
)
}

internal val Res.drawable.wallet_tl: DrawableResource by wallet_tlDelegate

private val wallet_zlDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:wallet_zl",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/wallet_zl.png", -1, -1),
    )
)
}

internal val Res.drawable.wallet_zl: DrawableResource by wallet_zlDelegate

private val wx_iconDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:wx_icon",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/wx_icon.png", -1, -1),
    )
)
}

internal val Res.drawable.wx_icon: DrawableResource by wx_iconDelegate

private val zfb_iconDelegate: Lazy<DrawableResource> = lazy {
      DrawableResource(
    "drawable:zfb_icon",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/zfb_icon.png", -1, -1),
    )
)
}

internal val Res.drawable.zfb_icon: DrawableResource by zfb_iconDelegate

/**
 * Called once, from the lazy initializer of Res.allDrawableResources, after the Drawable0 through
 * Drawable5 collectors and with the same shared map; it only adds entries and returns nothing.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable6Resources(map: MutableMap<String, DrawableResource>) {
  // Each key is a string literal written apart from the property name, so renaming a property
  // leaves the old key in place unless the literal is edited too.
  map.put("video_collect_active", Res.drawable.video_collect_active)
  map.put("video_comment", Res.drawable.video_comment)
  map.put("video_like", Res.drawable.video_like)
  map.put("video_like_active", Res.drawable.video_like_active)
  map.put("video_zu", Res.drawable.video_zu)
  map.put("vip_task_buy", Res.drawable.vip_task_buy)
  map.put("vip_task_checkin", Res.drawable.vip_task_checkin)
  // put replaces any entry an earlier collector stored under the same key, so a name repeated
  // across collectors resolves to the resource from this file.
  map.put("vip_task_consume", Res.drawable.vip_task_consume)
  map.put("vip_task_profile", Res.drawable.vip_task_profile)
  map.put("vip_task_sell", Res.drawable.vip_task_sell)
  map.put("vip_task_upgrade", Res.drawable.vip_task_upgrade)
  map.put("wallet_jg", Res.drawable.wallet_jg)
  map.put("wallet_jj", Res.drawable.wallet_jj)
  map.put("wallet_mc", Res.drawable.wallet_mc)
  map.put("wallet_tl", Res.drawable.wallet_tl)
  map.put("wallet_zl", Res.drawable.wallet_zl)
  map.put("wx_icon", Res.drawable.wx_icon)
  // zfb_icon is the eighteenth and final entry; after this call the map holds these keys plus
  // those from the earlier collectors.
  map.put("zfb_icon", Res.drawable.zfb_icon)
}
