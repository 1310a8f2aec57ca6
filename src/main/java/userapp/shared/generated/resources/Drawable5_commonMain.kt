/*
 * Declares a set of drawable images as lazily built DrawableResource values on Res.drawable, then
 * registers them by name in a map the caller supplies. Each property pairs an id of the form
 * "drawable:<name>" with one ResourceItem. That item's path is the shared MD prefix plus
 * "drawable/<name>", ending in either .png or .xml. Nothing is built until a property is first
 * read, but the collector at the end reads every property, so one call to it creates all
 * instances. In every entry the map key, the id suffix and the file stem are the same text, and a
 * lookup by key returns the same cached object as direct property access.
 */
package userapp.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Root folder for every path below. It is joined by string templating with no separator added, so
 * it must keep its trailing slash. Example: MD plus "drawable/row_arrow.png" gives
 * "composeResources/userapp.shared.generated.resources/drawable/row_arrow.png", which is the exact
 * string the loader receives. Changing this one value moves every resource declared here. Being
 * private and top-level, it is visible only inside its declaring source file.
 */
private const val MD: String = "composeResources/userapp.shared.generated.resources/"

/**
 * Extension property on Res.drawable, backed by Kotlin's default synchronized lazy delegate.
 * Concurrent first reads therefore still produce one shared instance, and later reads return it
 * without rebuilding. The single ResourceItem has an empty qualifier set, so it matches any
 * locale, theme or density and is always the variant picked. The two -1 arguments are the offset
 * and size, meaning no byte slice is set and the whole file is read.
 */
internal val Res.drawable.recommend_go: DrawableResource by lazy {
      // If this initializer throws, the lazy delegate caches nothing and the next read runs it
      // again, so a failure is retried rather than remembered.
      DrawableResource(
  "drawable:recommend_go",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommend_go.png", -1, -1),
    )
)
}

/**
 * A separate resource from recommend_go, with its own id and its own file. The trailing 2 is part
 * of the name, not a qualifier, so the resolver never chooses between the two. Which one appears
 * is decided entirely by the caller.
 */
internal val Res.drawable.recommend_go2: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommend_go2",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommend_go2.png", -1, -1),
    )
)
}

internal val Res.drawable.recommend_income: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommend_income",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommend_income.png", -1, -1),
    )
)
}

/**
 * Same layout as recommend_income: id suffix, path stem and map key are all "recommend_income2". A
 * typo in any one of them breaks only that lookup path, not the others.
 */
internal val Res.drawable.recommend_income2: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommend_income2",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommend_income2.png", -1, -1),
    )
)
}

internal val Res.drawable.recommend_invite: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommend_invite",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommend_invite.png", -1, -1),
    )
)
}

/**
 * With one item and no qualifiers, adding a dark-theme or density-specific image would mean adding
 * a second ResourceItem to this set with a non-empty qualifier set. Leaving the current item as
 * the fallback keeps it selected whenever no qualified variant matches.
 */
internal val Res.drawable.recommender_crown_badge: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_crown_badge",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_crown_badge.png", -1, -1),
    )
)
}

internal val Res.drawable.recommender_crown_normal: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_crown_normal",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_crown_normal.png", -1, -1),
    )
)
}

internal val Res.drawable.recommender_empty_character: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_empty_character",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_empty_character.png", -1, -1),
    )
)
}

/**
 * The id, the path stem and the map key below all repeat the full name, digits included. Renaming
 * the image therefore means editing the property, the id string, the path and the put call
 * together.
 */
internal val Res.drawable.recommender_hero_20260911: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_hero_20260911",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_hero_20260911.png", -1, -1),
    )
)
}

internal val Res.drawable.recommender_quick_income: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_quick_income",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_quick_income.png", -1, -1),
    )
)
}

internal val Res.drawable.recommender_quick_invite: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_quick_invite",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_quick_invite.png", -1, -1),
    )
)
}

internal val Res.drawable.recommender_quick_wallet: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_quick_wallet",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_quick_wallet.png", -1, -1),
    )
)
}

/**
 * Worked path: MD plus "drawable/recommender_share_moments.png" resolves under the same root
 * folder as every other entry. Only the stem and extension differ between entries.
 */
internal val Res.drawable.recommender_share_moments: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_share_moments",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_share_moments.png", -1, -1),
    )
)
}

internal val Res.drawable.recommender_share_poster: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_share_poster",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_share_poster.png", -1, -1),
    )
)
}

internal val Res.drawable.recommender_share_wechat: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_share_wechat",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_share_wechat.png", -1, -1),
    )
)
}

internal val Res.drawable.recommender_shield: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_shield",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_shield.png", -1, -1),
    )
)
}

internal val Res.drawable.recommender_stat_month_invite: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_stat_month_invite",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_stat_month_invite.png", -1, -1),
    )
)
}

internal val Res.drawable.recommender_stat_month_svip: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_stat_month_svip",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_stat_month_svip.png", -1, -1),
    )
)
}

internal val Res.drawable.recommender_stat_total_invite: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_stat_total_invite",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_stat_total_invite.png", -1, -1),
    )
)
}

internal val Res.drawable.recommender_stat_total_svip: DrawableResource by lazy {
      DrawableResource(
  "drawable:recommender_stat_total_svip",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recommender_stat_total_svip.png", -1, -1),
    )
)
}

/**
 * recycle_choose and recycle_nochoose are two independent resources. Nothing here links them as
 * states of one control, so switching between them is left to whoever reads them.
 */
internal val Res.drawable.recycle_choose: DrawableResource by lazy {
      DrawableResource(
  "drawable:recycle_choose",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recycle_choose.png", -1, -1),
    )
)
}

internal val Res.drawable.recycle_nochoose: DrawableResource by lazy {
      DrawableResource(
  "drawable:recycle_nochoose",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/recycle_nochoose.png", -1, -1),
    )
)
}

internal val Res.drawable.retie_search: DrawableResource by lazy {
      DrawableResource(
  "drawable:retie_search",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/retie_search.png", -1, -1),
    )
)
}

/**
 * Reading Res.drawable.row_arrow twice returns the identical object, because the lazy delegate
 * stores the first result. Identity comparisons between reads therefore hold.
 */
internal val Res.drawable.row_arrow: DrawableResource by lazy {
      DrawableResource(
  "drawable:row_arrow",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/row_arrow.png", -1, -1),
    )
)
}

internal val Res.drawable.search_guess_bracelet: DrawableResource by lazy {
      DrawableResource(
  "drawable:search_guess_bracelet",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/search_guess_bracelet.png", -1, -1),
    )
)
}

internal val Res.drawable.search_guess_dragon_bracelet: DrawableResource by lazy {
      DrawableResource(
  "drawable:search_guess_dragon_bracelet",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/search_guess_dragon_bracelet.png", -1, -1),
    )
)
}

internal val Res.drawable.search_guess_gold_bar: DrawableResource by lazy {
      DrawableResource(
  "drawable:search_guess_gold_bar",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/search_guess_gold_bar.png", -1, -1),
    )
)
}

internal val Res.drawable.search_guess_pendant: DrawableResource by lazy {
      DrawableResource(
  "drawable:search_guess_pendant",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/search_guess_pendant.png", -1, -1),
    )
)
}

/**
 * select_active and select_normal are plain separate entries. Neither carries a qualifier, so the
 * resolver treats both as unconditional defaults for their own ids.
 */
internal val Res.drawable.select_active: DrawableResource by lazy {
      DrawableResource(
  "drawable:select_active",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/select_active.png", -1, -1),
    )
)
}

internal val Res.drawable.select_normal: DrawableResource by lazy {
      DrawableResource(
  "drawable:select_normal",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/select_normal.png", -1, -1),
    )
)
}

internal val Res.drawable.set_about: DrawableResource by lazy {
      DrawableResource(
  "drawable:set_about",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/set_about.png", -1, -1),
    )
)
}

internal val Res.drawable.set_address: DrawableResource by lazy {
      DrawableResource(
  "drawable:set_address",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/set_address.png", -1, -1),
    )
)
}

internal val Res.drawable.set_card: DrawableResource by lazy {
      DrawableResource(
  "drawable:set_card",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/set_card.png", -1, -1),
    )
)
}

/**
 * As with every entry here, the object is not constructed at app start. It is only constructed on
 * first property read or when the collector runs.
 */
internal val Res.drawable.set_logout_account: DrawableResource by lazy {
      DrawableResource(
  "drawable:set_logout_account",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/set_logout_account.png", -1, -1),
    )
)
}

internal val Res.drawable.set_password: DrawableResource by lazy {
      DrawableResource(
  "drawable:set_password",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/set_password.png", -1, -1),
    )
)
}

internal val Res.drawable.set_privacy: DrawableResource by lazy {
      DrawableResource(
  "drawable:set_privacy",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/set_privacy.png", -1, -1),
    )
)
}

internal val Res.drawable.set_service: DrawableResource by lazy {
      DrawableResource(
  "drawable:set_service",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/set_service.png", -1, -1),
    )
)
}

/**
 * The prefix here is "settings_" while its neighbours use "set_". Keys are matched as exact
 * strings, so a lookup must use the name exactly as written.
 */
internal val Res.drawable.settings_blocked_users: DrawableResource by lazy {
      DrawableResource(
  "drawable:settings_blocked_users",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/settings_blocked_users.png", -1, -1),
    )
)
}

internal val Res.drawable.share_copy_link: DrawableResource by lazy {
      DrawableResource(
  "drawable:share_copy_link",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/share_copy_link.png", -1, -1),
    )
)
}

/**
 * Unlike the entries above, this path ends in .xml, not .png. The id and map key carry no
 * extension, so callers read it exactly like a bitmap entry and only the path records the file
 * kind.
 */
internal val Res.drawable.share_group_download_vector: DrawableResource by lazy {
      DrawableResource(
  "drawable:share_group_download_vector",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/share_group_download_vector.xml", -1, -1),
    )
)
}

internal val Res.drawable.shop_bank: DrawableResource by lazy {
      DrawableResource(
  "drawable:shop_bank",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/shop_bank.png", -1, -1),
    )
)
}

internal val Res.drawable.shop_close: DrawableResource by lazy {
      DrawableResource(
  "drawable:shop_close",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/shop_close.png", -1, -1),
    )
)
}

internal val Res.drawable.shop_copy: DrawableResource by lazy {
      DrawableResource(
  "drawable:shop_copy",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/shop_copy.png", -1, -1),
    )
)
}

internal val Res.drawable.shop_go: DrawableResource by lazy {
      DrawableResource(
  "drawable:shop_go",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/shop_go.png", -1, -1),
    )
)
}

/**
 * Worked id: "drawable:shop_gold", with map key "shop_gold". Stripping the "drawable:" prefix from
 * any id here gives its key.
 */
internal val Res.drawable.shop_gold: DrawableResource by lazy {
      DrawableResource(
  "drawable:shop_gold",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/shop_gold.png", -1, -1),
    )
)
}

internal val Res.drawable.shop_scan: DrawableResource by lazy {
      DrawableResource(
  "drawable:shop_scan",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/shop_scan.png", -1, -1),
    )
)
}

internal val Res.drawable.shop_select: DrawableResource by lazy {
      DrawableResource(
  "drawable:shop_select",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/shop_select.png", -1, -1),
    )
)
}

/**
 * shop_select_active is a distinct key from shop_select rather than a qualified variant of it. A
 * lookup for "shop_select" never returns this image.
 */
internal val Res.drawable.shop_select_active: DrawableResource by lazy {
      DrawableResource(
  "drawable:shop_select_active",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/shop_select_active.png", -1, -1),
    )
)
}

internal val Res.drawable.shop_shou: DrawableResource by lazy {
      DrawableResource(
  "drawable:shop_shou",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/shop_shou.png", -1, -1),
    )
)
}

internal val Res.drawable.shop_tab_underline: DrawableResource by lazy {
      DrawableResource(
  "drawable:shop_tab_underline",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/shop_tab_underline.png", -1, -1),
    )
)
}

internal val Res.drawable.shop_tabs_line: DrawableResource by lazy {
      DrawableResource(
  "drawable:shop_tabs_line",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/shop_tabs_line.png", -1, -1),
    )
)
}

/**
 * The side_icon_ entries all share the same single-item, unqualified, whole-file shape. Only their
 * names and paths differ.
 */
internal val Res.drawable.side_icon_abacus: DrawableResource by lazy {
      DrawableResource(
  "drawable:side_icon_abacus",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/side_icon_abacus.png", -1, -1),
    )
)
}

internal val Res.drawable.side_icon_autosell: DrawableResource by lazy {
      DrawableResource(
  "drawable:side_icon_autosell",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/side_icon_autosell.png", -1, -1),
    )
)
}

internal val Res.drawable.side_icon_cart: DrawableResource by lazy {
      DrawableResource(
  "drawable:side_icon_cart",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/side_icon_cart.png", -1, -1),
    )
)
}

internal val Res.drawable.side_icon_material: DrawableResource by lazy {
      DrawableResource(
  "drawable:side_icon_material",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/side_icon_material.png", -1, -1),
    )
)
}

internal val Res.drawable.side_icon_order: DrawableResource by lazy {
      DrawableResource(
  "drawable:side_icon_order",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/side_icon_order.png", -1, -1),
    )
)
}

internal val Res.drawable.side_icon_warning: DrawableResource by lazy {
      DrawableResource(
  "drawable:side_icon_warning",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/side_icon_warning.png", -1, -1),
    )
)
}

internal val Res.drawable.sign_icon: DrawableResource by lazy {
      DrawableResource(
  "drawable:sign_icon",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/sign_icon.png", -1, -1),
    )
)
}

/**
 * sign_icon and signed_icon differ by one letter. Both the property and the key are exact, so a
 * mistyped name fails at compile time for property access, but only at lookup for string keys.
 */
internal val Res.drawable.signed_icon: DrawableResource by lazy {
      DrawableResource(
  "drawable:signed_icon",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/signed_icon.png", -1, -1),
    )
)
}

internal val Res.drawable.store_gold_package: DrawableResource by lazy {
      DrawableResource(
  "drawable:store_gold_package",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/store_gold_package.png", -1, -1),
    )
)
}

internal val Res.drawable.store_gold_scale: DrawableResource by lazy {
      DrawableResource(
  "drawable:store_gold_scale",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/store_gold_scale.png", -1, -1),
    )
)
}

/**
 * The submit_order_ entries are four unrelated images. None is a fallback for another, since each
 * has exactly one item.
 */
internal val Res.drawable.submit_order_alipay: DrawableResource by lazy {
      DrawableResource(
  "drawable:submit_order_alipay",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/submit_order_alipay.png", -1, -1),
    )
)
}

internal val Res.drawable.submit_order_bei_coin: DrawableResource by lazy {
      DrawableResource(
  "drawable:submit_order_bei_coin",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/submit_order_bei_coin.png", -1, -1),
    )
)
}

internal val Res.drawable.submit_order_gold_payment: DrawableResource by lazy {
      DrawableResource(
  "drawable:submit_order_gold_payment",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/submit_order_gold_payment.png", -1, -1),
    )
)
}

internal val Res.drawable.submit_order_wallet: DrawableResource by lazy {
      DrawableResource(
  "drawable:submit_order_wallet",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/submit_order_wallet.png", -1, -1),
    )
)
}

/**
 * Worked path: MD plus "drawable/svip_avatar.png". If the file is renamed on disk, this string
 * must change to match, because no other lookup step maps ids to files.
 */
internal val Res.drawable.svip_avatar: DrawableResource by lazy {
      DrawableResource(
  "drawable:svip_avatar",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/svip_avatar.png", -1, -1),
    )
)
}

internal val Res.drawable.svip_beibi: DrawableResource by lazy {
      DrawableResource(
  "drawable:svip_beibi",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/svip_beibi.png", -1, -1),
    )
)
}

internal val Res.drawable.svip_crown: DrawableResource by lazy {
      DrawableResource(
  "drawable:svip_crown",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/svip_crown.png", -1, -1),
    )
)
}

internal val Res.drawable.svip_left_line: DrawableResource by lazy {
      DrawableResource(
  "drawable:svip_left_line",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/svip_left_line.png", -1, -1),
    )
)
}

internal val Res.drawable.svip_right_line: DrawableResource by lazy {
      DrawableResource(
  "drawable:svip_right_line",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/svip_right_line.png", -1, -1),
    )
)
}

internal val Res.drawable.svip_task_fuli: DrawableResource by lazy {
      DrawableResource(
  "drawable:svip_task_fuli",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/svip_task_fuli.png", -1, -1),
    )
)
}

internal val Res.drawable.svip_task_gongju: DrawableResource by lazy {
      DrawableResource(
  "drawable:svip_task_gongju",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/svip_task_gongju.png", -1, -1),
    )
)
}

internal val Res.drawable.svip_task_miaosha: DrawableResource by lazy {
      DrawableResource(
  "drawable:svip_task_miaosha",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/svip_task_miaosha.png", -1, -1),
    )
)
}

internal val Res.drawable.svip_task_youfei: DrawableResource by lazy {
      DrawableResource(
  "drawable:svip_task_youfei",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/svip_task_youfei.png", -1, -1),
    )
)
}

internal val Res.drawable.svip_task_zhuanshu: DrawableResource by lazy {
      DrawableResource(
  "drawable:svip_task_zhuanshu",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/svip_task_zhuanshu.png", -1, -1),
    )
)
}

/**
 * From here the tab_ entries mix .png and .xml files. The extension lives only in the path string,
 * so switching a tab image between the two kinds changes just that string.
 */
internal val Res.drawable.tab_add: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_add",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_add.png", -1, -1),
    )
)
}

/**
 * Vector entry. Its default and selected forms are two separate resources with separate ids, not
 * two qualified items of one resource.
 */
internal val Res.drawable.tab_discover_default_vector: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_discover_default_vector",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_discover_default_vector.xml", -1, -1),
    )
)
}

internal val Res.drawable.tab_discover_selected_vector: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_discover_selected_vector",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_discover_selected_vector.xml", -1, -1),
    )
)
}

/**
 * tab_home, tab_home_active, tab_home_default_vector, tab_home_selected_vector and
 * tab_home_unselected are five independent ids. Each resolves only to its own file.
 */
internal val Res.drawable.tab_home: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_home",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_home.png", -1, -1),
    )
)
}

internal val Res.drawable.tab_home_active: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_home_active",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_home_active.png", -1, -1),
    )
)
}

internal val Res.drawable.tab_home_default_vector: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_home_default_vector",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_home_default_vector.xml", -1, -1),
    )
)
}

internal val Res.drawable.tab_home_selected_vector: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_home_selected_vector",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_home_selected_vector.xml", -1, -1),
    )
)
}

/**
 * Same shape as tab_home, with an empty qualifier set and the whole file read. Only the name
 * distinguishes the two.
 */
internal val Res.drawable.tab_home_unselected: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_home_unselected",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_home_unselected.png", -1, -1),
    )
)
}

internal val Res.drawable.tab_message: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_message",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_message.png", -1, -1),
    )
)
}

internal val Res.drawable.tab_message_active: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_message_active",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_message_active.png", -1, -1),
    )
)
}

internal val Res.drawable.tab_message_default_vector: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_message_default_vector",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_message_default_vector.xml", -1, -1),
    )
)
}

internal val Res.drawable.tab_message_selected_vector: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_message_selected_vector",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_message_selected_vector.xml", -1, -1),
    )
)
}

internal val Res.drawable.tab_my: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_my",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_my.png", -1, -1),
    )
)
}

internal val Res.drawable.tab_my_active: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_my_active",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_my_active.png", -1, -1),
    )
)
}

internal val Res.drawable.tab_profile_default_vector: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_profile_default_vector",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_profile_default_vector.xml", -1, -1),
    )
)
}

internal val Res.drawable.tab_profile_selected_vector: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_profile_selected_vector",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_profile_selected_vector.xml", -1, -1),
    )
)
}

/**
 * tab_publish_elevated and tab_publish_glow are separate images. Layering or combining them is up
 * to the caller.
 */
internal val Res.drawable.tab_publish_elevated: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_publish_elevated",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_publish_elevated.png", -1, -1),
    )
)
}

internal val Res.drawable.tab_publish_glow: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_publish_glow",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_publish_glow.png", -1, -1),
    )
)
}

internal val Res.drawable.tab_retie: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_retie",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_retie.png", -1, -1),
    )
)
}

internal val Res.drawable.tab_retie_active: DrawableResource by lazy {
      DrawableResource(
  "drawable:tab_retie_active",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/tab_retie_active.png", -1, -1),
    )
)
}

/**
 * The vault_metal_ trio all point at .xml files. Like the other vector entries, they are built and
 * cached exactly as the .png ones are.
 */
internal val Res.drawable.vault_metal_ag: DrawableResource by lazy {
      DrawableResource(
  "drawable:vault_metal_ag",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/vault_metal_ag.xml", -1, -1),
    )
)
}

internal val Res.drawable.vault_metal_au: DrawableResource by lazy {
      DrawableResource(
  "drawable:vault_metal_au",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/vault_metal_au.xml", -1, -1),
    )
)
}

internal val Res.drawable.vault_metal_pt: DrawableResource by lazy {
      DrawableResource(
  "drawable:vault_metal_pt",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/vault_metal_pt.xml", -1, -1),
    )
)
}

internal val Res.drawable.video_back: DrawableResource by lazy {
      DrawableResource(
  "drawable:video_back",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/video_back.png", -1, -1),
    )
)
}

/**
 * Last declared property. A new property added after it also needs a matching put in the collector
 * below, or it cannot be found by name.
 */
internal val Res.drawable.video_collect: DrawableResource by lazy {
      DrawableResource(
  "drawable:video_collect",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/video_collect.png", -1, -1),
    )
)
}

@InternalResourceApi
internal fun _collectCommonMainDrawable5Resources(map: MutableMap<String, DrawableResource>) {
  // Keys are string literals, not derived from the property. If a property is renamed, its
  // reference here must be updated to compile, but the old key text would stay unless edited too.
  map.put("recommend_go", Res.drawable.recommend_go)
  map.put("recommend_go2", Res.drawable.recommend_go2)
  map.put("recommend_income", Res.drawable.recommend_income)
  map.put("recommend_income2", Res.drawable.recommend_income2)
  map.put("recommend_invite", Res.drawable.recommend_invite)
  map.put("recommender_crown_badge", Res.drawable.recommender_crown_badge)
  map.put("recommender_crown_normal", Res.drawable.recommender_crown_normal)
  map.put("recommender_empty_character", Res.drawable.recommender_empty_character)
  // Key and property name match character for character, digits included. Lookups by this key must
  // use the full name.
  map.put("recommender_hero_20260911", Res.drawable.recommender_hero_20260911)
  map.put("recommender_quick_income", Res.drawable.recommender_quick_income)
  map.put("recommender_quick_invite", Res.drawable.recommender_quick_invite)
  map.put("recommender_quick_wallet", Res.drawable.recommender_quick_wallet)
  map.put("recommender_share_moments", Res.drawable.recommender_share_moments)
  map.put("recommender_share_poster", Res.drawable.recommender_share_poster)
  map.put("recommender_share_wechat", Res.drawable.recommender_share_wechat)
  map.put("recommender_shield", Res.drawable.recommender_shield)
  map.put("recommender_stat_month_invite", Res.drawable.recommender_stat_month_invite)
  map.put("recommender_stat_month_svip", Res.drawable.recommender_stat_month_svip)
  map.put("recommender_stat_total_invite", Res.drawable.recommender_stat_total_invite)
  map.put("recommender_stat_total_svip", Res.drawable.recommender_stat_total_svip)
  map.put("recycle_choose", Res.drawable.recycle_choose)
  map.put("recycle_nochoose", Res.drawable.recycle_nochoose)
  map.put("retie_search", Res.drawable.retie_search)
  // A lookup by "row_arrow" and a direct read of Res.drawable.row_arrow give the same instance,
  // because the map stores the lazy delegate's cached value.
  map.put("row_arrow", Res.drawable.row_arrow)
  map.put("search_guess_bracelet", Res.drawable.search_guess_bracelet)
  map.put("search_guess_dragon_bracelet", Res.drawable.search_guess_dragon_bracelet)
  map.put("search_guess_gold_bar", Res.drawable.search_guess_gold_bar)
  map.put("search_guess_pendant", Res.drawable.search_guess_pendant)
  map.put("select_active", Res.drawable.select_active)
  map.put("select_normal", Res.drawable.select_normal)
  map.put("set_about", Res.drawable.set_about)
  map.put("set_address", Res.drawable.set_address)
  map.put("set_card", Res.drawable.set_card)
  map.put("set_logout_account", Res.drawable.set_logout_account)
  map.put("set_password", Res.drawable.set_password)
  map.put("set_privacy", Res.drawable.set_privacy)
  map.put("set_service", Res.drawable.set_service)
  map.put("settings_blocked_users", Res.drawable.settings_blocked_users)
  map.put("share_copy_link", Res.drawable.share_copy_link)
  // Vector-backed entries are registered the same way as bitmap ones. The map's value type does
  // not distinguish them.
  map.put("share_group_download_vector", Res.drawable.share_group_download_vector)
  map.put("shop_bank", Res.drawable.shop_bank)
  map.put("shop_close", Res.drawable.shop_close)
  map.put("shop_copy", Res.drawable.shop_copy)
  map.put("shop_go", Res.drawable.shop_go)
  map.put("shop_gold", Res.drawable.shop_gold)
  map.put("shop_scan", Res.drawable.shop_scan)
  map.put("shop_select", Res.drawable.shop_select)
  map.put("shop_select_active", Res.drawable.shop_select_active)
  map.put("shop_shou", Res.drawable.shop_shou)
  map.put("shop_tab_underline", Res.drawable.shop_tab_underline)
  map.put("shop_tabs_line", Res.drawable.shop_tabs_line)
  map.put("side_icon_abacus", Res.drawable.side_icon_abacus)
  map.put("side_icon_autosell", Res.drawable.side_icon_autosell)
  map.put("side_icon_cart", Res.drawable.side_icon_cart)
  map.put("side_icon_material", Res.drawable.side_icon_material)
  map.put("side_icon_order", Res.drawable.side_icon_order)
  map.put("side_icon_warning", Res.drawable.side_icon_warning)
  map.put("sign_icon", Res.drawable.sign_icon)
  map.put("signed_icon", Res.drawable.signed_icon)
  map.put("store_gold_package", Res.drawable.store_gold_package)
  map.put("store_gold_scale", Res.drawable.store_gold_scale)
  map.put("submit_order_alipay", Res.drawable.submit_order_alipay)
  map.put("submit_order_bei_coin", Res.drawable.submit_order_bei_coin)
  map.put("submit_order_gold_payment", Res.drawable.submit_order_gold_payment)
  // All four submit_order_ keys are distinct, so none of these puts overwrites another within one
  // call.
  map.put("submit_order_wallet", Res.drawable.submit_order_wallet)
  map.put("svip_avatar", Res.drawable.svip_avatar)
  map.put("svip_beibi", Res.drawable.svip_beibi)
  map.put("svip_crown", Res.drawable.svip_crown)
  map.put("svip_left_line", Res.drawable.svip_left_line)
  map.put("svip_right_line", Res.drawable.svip_right_line)
  map.put("svip_task_fuli", Res.drawable.svip_task_fuli)
  map.put("svip_task_gongju", Res.drawable.svip_task_gongju)
  map.put("svip_task_miaosha", Res.drawable.svip_task_miaosha)
  map.put("svip_task_youfei", Res.drawable.svip_task_youfei)
  map.put("svip_task_zhuanshu", Res.drawable.svip_task_zhuanshu)
  // Whether the insertion order of these puts is kept depends on the map implementation the caller
  // passes in. Nothing here relies on that order.
  map.put("tab_add", Res.drawable.tab_add)
  map.put("tab_discover_default_vector", Res.drawable.tab_discover_default_vector)
  map.put("tab_discover_selected_vector", Res.drawable.tab_discover_selected_vector)
  map.put("tab_home", Res.drawable.tab_home)
  map.put("tab_home_active", Res.drawable.tab_home_active)
  map.put("tab_home_default_vector", Res.drawable.tab_home_default_vector)
  map.put("tab_home_selected_vector", Res.drawable.tab_home_selected_vector)
  map.put("tab_home_unselected", Res.drawable.tab_home_unselected)
  map.put("tab_message", Res.drawable.tab_message)
  map.put("tab_message_active", Res.drawable.tab_message_active)
  map.put("tab_message_default_vector", Res.drawable.tab_message_default_vector)
  map.put("tab_message_selected_vector", Res.drawable.tab_message_selected_vector)
  map.put("tab_my", Res.drawable.tab_my)
  map.put("tab_my_active", Res.drawable.tab_my_active)
  map.put("tab_profile_default_vector", Res.drawable.tab_profile_default_vector)
  map.put("tab_profile_selected_vector", Res.drawable.tab_profile_selected_vector)
  map.put("tab_publish_elevated", Res.drawable.tab_publish_elevated)
  map.put("tab_publish_glow", Res.drawable.tab_publish_glow)
  map.put("tab_retie", Res.drawable.tab_retie)
  map.put("tab_retie_active", Res.drawable.tab_retie_active)
  // Each of the three vault_metal_ keys has its own entry. A caller that needs all three must look
  // each one up separately.
  map.put("vault_metal_ag", Res.drawable.vault_metal_ag)
  map.put("vault_metal_au", Res.drawable.vault_metal_au)
  map.put("vault_metal_pt", Res.drawable.vault_metal_pt)
  map.put("video_back", Res.drawable.video_back)
  // Final put. After it returns, every property declared above has been read at least once and
  // will not be rebuilt.
  map.put("video_collect", Res.drawable.video_collect)
}
