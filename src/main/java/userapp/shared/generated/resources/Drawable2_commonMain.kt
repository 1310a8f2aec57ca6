/*
 * Declares a fixed catalogue of image descriptors for the shared UI. Each one is a lazily built
 * DrawableResource that pairs a "drawable:<name>" id with exactly one file path under the MD
 * prefix, either an .xml vector or a .png bitmap. Every descriptor holds a single ResourceItem
 * with no qualifiers, so the same file serves every locale, density and theme. The descriptors
 * only name files, and nothing is read until the resource library is asked for a painter or bytes.
 * At the end, _collectCommonMainDrawable2Resources copies every descriptor into a caller-supplied
 * map keyed by the bare name, which forces all the lazy values to be built.
 */
@file:OptIn(InternalResourceApi::class)

package userapp.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi

/**
 * Root folder shared by every path below: each path is MD plus "drawable/" plus the file name.
 * Being private and const, it is inlined into each string template at compile time and cannot be
 * seen outside this file. Changing it relocates every entry at once, and the files on disk must
 * move to match.
 */
private const val MD: String = "composeResources/userapp.shared.generated.resources/"

/**
 * Each property here is an internal extension on Res.drawable, so code in the module writes
 * Res.drawable.<name> as if it were a member. The lazy delegate builds the DrawableResource on
 * first access and returns that same instance on every later read, so reference comparisons
 * between reads hold.
 */
internal val Res.drawable.figma_order_check_vector: DrawableResource by lazy {
  // Every constructor call follows the same pattern. It passes an id of "drawable:" plus the
  // property name, then a set with one ResourceItem. That item has an empty qualifier set, the
  // file path, and -1 for both offset and size, which the library takes as reading the whole file.
  // With no qualifiers, this item is the only candidate whatever the device environment.
  DrawableResource("drawable:figma_order_check_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_order_check_vector.xml", -1, -1),
    )
  )
}

/**
 * The id string, the file name inside the path and the key used in the collect function all repeat
 * this same name. A rename has to change the property, the id, the path and the map key together,
 * or the lookup key and the file path will drift apart from the property.
 */
internal val Res.drawable.figma_order_chevron_right_vector: DrawableResource by lazy {
  // This path ends in .xml, so the resource library treats the file as a vector document and draws
  // it at any size instead of decoding fixed pixels. Replacing the file with a PNG requires
  // changing the extension in this string too.
  DrawableResource("drawable:figma_order_chevron_right_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_order_chevron_right_vector.xml", -1, -1),
    )
  )
}

/**
 * This entry and the one above differ only in name and file. Each is a separate descriptor with
 * its own id, so the library never treats them as variants of one image.
 */
internal val Res.drawable.figma_order_chevron_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_order_chevron_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_order_chevron_vector.xml", -1, -1),
    )
  )
}

/**
 * Construction only stores strings, and no file is opened here. A missing or misnamed file
 * therefore shows up as an error later, when a painter or the raw bytes are requested, not when
 * this property is first read.
 */
internal val Res.drawable.figma_order_gold_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_order_gold_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_order_gold_vector.xml", -1, -1),
    )
  )
}

/**
 * If a lazy initializer throws, Kotlin does not cache the failure, and the next access runs the
 * initializer again. Only a successful construction is kept for later reads.
 */
internal val Res.drawable.figma_order_more_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_order_more_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_order_more_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_order_pin_vector: DrawableResource by lazy {
  // setOf receives exactly one ResourceItem, so the candidate set has size one. The trailing comma
  // inside the call is only syntax and adds no element.
  DrawableResource("drawable:figma_order_pin_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_order_pin_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_order_share_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_order_share_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_order_share_vector.xml", -1, -1),
    )
  )
}

/**
 * The lazy delegate uses Kotlin's default synchronized mode. Two threads reading this property for
 * the first time at once both receive the single instance built by whichever thread ran the
 * initializer.
 */
internal val Res.drawable.figma_order_truck_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_order_truck_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_order_truck_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_order_wallet_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_order_wallet_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_order_wallet_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_payment_success_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_payment_success_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_payment_success_vector.xml", -1, -1),
    )
  )
}

/**
 * Being internal, this property and its neighbours are reachable from any file in the same module
 * but not from modules that depend on it. Using one from another module means changing the
 * modifier.
 */
internal val Res.drawable.figma_product_back_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_product_back_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_product_back_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_product_file_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_product_file_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_product_file_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_product_grid_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_product_grid_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_product_grid_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_product_home_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_product_home_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_product_home_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_product_info_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_product_info_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_product_info_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_product_review_star_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_product_review_star_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_product_review_star_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_product_service_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_product_service_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_product_service_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_product_spec_close_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_product_spec_close_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_product_spec_close_vector.xml", -1, -1),
    )
  )
}

/**
 * Each descriptor's set holds exactly one ResourceItem. Lookup therefore always yields the same
 * file here, because the library only picks between items when several carry different qualifiers.
 */
internal val Res.drawable.figma_ranking_share_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_ranking_share_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_ranking_share_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_recommend_badge_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_recommend_badge_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_recommend_badge_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_recommend_copy_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_recommend_copy_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_recommend_copy_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_recommend_crown_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_recommend_crown_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_recommend_crown_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_recommend_currency_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_recommend_currency_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_recommend_currency_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_recommend_download_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_recommend_download_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_recommend_download_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_recommend_shield_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_recommend_shield_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_recommend_shield_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_recommend_user_plus_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_recommend_user_plus_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_recommend_user_plus_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_recommend_users_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_recommend_users_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_recommend_users_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_recommend_wallet_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_recommend_wallet_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_recommend_wallet_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_recommender_hero: DrawableResource by lazy {
  // This is a bitmap entry among mostly vector ones. The .png path makes the library decode it
  // into fixed pixel data, so it is scaled as an image rather than redrawn from shapes like the
  // .xml entries.
  DrawableResource("drawable:figma_recommender_hero",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_recommender_hero.png", -1, -1),
    )
  )
}

internal val Res.drawable.figma_search_back_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_search_back_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_search_back_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_search_icon_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_search_icon_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_search_icon_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_search_trash_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_search_trash_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_search_trash_vector.xml", -1, -1),
    )
  )
}

/**
 * Because the qualifier set is empty, no density-specific files are considered for this .png. The
 * one file is used on every screen density and scaled to fit.
 */
internal val Res.drawable.figma_service_beimall: DrawableResource by lazy {
  DrawableResource("drawable:figma_service_beimall",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_service_beimall.png", -1, -1),
    )
  )
}

internal val Res.drawable.figma_service_extract: DrawableResource by lazy {
  DrawableResource("drawable:figma_service_extract",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_service_extract.png", -1, -1),
    )
  )
}

internal val Res.drawable.figma_service_membership: DrawableResource by lazy {
  DrawableResource("drawable:figma_service_membership",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_service_membership.png", -1, -1),
    )
  )
}

internal val Res.drawable.figma_service_recharge: DrawableResource by lazy {
  DrawableResource("drawable:figma_service_recharge",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_service_recharge.png", -1, -1),
    )
  )
}

internal val Res.drawable.figma_service_recycle: DrawableResource by lazy {
  DrawableResource("drawable:figma_service_recycle",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_service_recycle.png", -1, -1),
    )
  )
}

/**
 * An empty qualifier set also means language and region have no effect. This vector and the other
 * settings entries look the same in every locale.
 */
internal val Res.drawable.figma_settings_about_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_settings_about_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_settings_about_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_settings_address_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_settings_address_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_settings_address_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_settings_back_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_settings_back_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_settings_back_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_settings_cancel_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_settings_cancel_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_settings_cancel_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_settings_card_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_settings_card_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_settings_card_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_settings_password_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_settings_password_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_settings_password_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_settings_privacy_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_settings_privacy_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_settings_privacy_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_settings_service_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_settings_service_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_settings_service_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_help_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_help_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_help_vector.xml", -1, -1),
    )
  )
}

/**
 * This entry and the _alt entry below are separate files with separate ids. Nothing in this code
 * relates them, so callers pick one or the other explicitly.
 */
internal val Res.drawable.figma_svip_level_symbols: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_level_symbols",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_level_symbols.png", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_level_symbols_alt: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_level_symbols_alt",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_level_symbols_alt.png", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_line_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_line_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_line_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_privilege_deposit: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_privilege_deposit",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_privilege_deposit.png", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_privilege_exchange: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_privilege_exchange",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_privilege_exchange.png", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_privilege_redeem: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_privilege_redeem",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_privilege_redeem.png", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_privilege_sell: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_privilege_sell",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_privilege_sell.png", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_promo_bag_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_promo_bag_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_promo_bag_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_promo_share_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_promo_share_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_promo_share_vector.xml", -1, -1),
    )
  )
}

/**
 * The moon, star and sun entries are three independent .png descriptors. The code imposes no
 * order, ranking or grouping between them beyond their names.
 */
internal val Res.drawable.figma_svip_symbol_moon: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_symbol_moon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_symbol_moon.png", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_symbol_star: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_symbol_star",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_symbol_star.png", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_symbol_sun: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_symbol_sun",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_symbol_sun.png", -1, -1),
    )
  )
}

/**
 * The path is relative to the library's resource root, not a file-system path. The library
 * resolves it per platform, which lets the same string serve every target that compiles this
 * common code.
 */
internal val Res.drawable.figma_svip_task_calendar_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_task_calendar_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_task_calendar_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_task_card_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_task_card_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_task_card_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_task_crown_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_task_crown_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_task_crown_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_task_profile_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_task_profile_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_task_profile_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_svip_task_scale_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_svip_task_scale_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_svip_task_scale_vector.xml", -1, -1),
    )
  )
}

/**
 * The tab icons from here on are grouped only by name. Each is an independent descriptor, and
 * nothing here fixes their order or count in any tab bar.
 */
internal val Res.drawable.figma_tab_discover_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_tab_discover_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_tab_discover_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_tab_home_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_tab_home_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_tab_home_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_tab_message_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_tab_message_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_tab_message_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_tab_plus_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_tab_plus_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_tab_plus_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_tab_profile_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_tab_profile_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_tab_profile_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_wallet_back_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_wallet_back_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_wallet_back_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_wallet_process_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_wallet_process_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_wallet_process_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_wallet_sell_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_wallet_sell_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_wallet_sell_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_wallet_shield_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_wallet_shield_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_wallet_shield_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_wallet_store_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_wallet_store_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_wallet_store_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_wallet_transfer_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_wallet_transfer_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_wallet_transfer_vector.xml", -1, -1),
    )
  )
}

internal val Res.drawable.figma_wallet_withdraw_metal_vector: DrawableResource by lazy {
  DrawableResource("drawable:figma_wallet_withdraw_metal_vector",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/figma_wallet_withdraw_metal_vector.xml", -1, -1),
    )
  )
}

/**
 * Entries from here to the end drop the shared prefix and are all .png. The one-to-one match
 * between property name, id and file name still holds.
 */
internal val Res.drawable.flash_sale_completed: DrawableResource by lazy {
  DrawableResource("drawable:flash_sale_completed",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/flash_sale_completed.png", -1, -1),
    )
  )
}

internal val Res.drawable.flash_sale_location: DrawableResource by lazy {
  DrawableResource("drawable:flash_sale_location",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/flash_sale_location.png", -1, -1),
    )
  )
}

internal val Res.drawable.flash_sale_pending_ship: DrawableResource by lazy {
  DrawableResource("drawable:flash_sale_pending_ship",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/flash_sale_pending_ship.png", -1, -1),
    )
  )
}

/**
 * gold_icoin is used exactly as spelled: the id is "drawable:gold_icoin" and the file is
 * gold_icoin.png. Changing the spelling in only one of the property, id, path or map key would
 * break the match between them.
 */
internal val Res.drawable.gold_icoin: DrawableResource by lazy {
  DrawableResource("drawable:gold_icoin",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/gold_icoin.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_alipay: DrawableResource by lazy {
  DrawableResource("drawable:group_alipay",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_alipay.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_balance: DrawableResource by lazy {
  DrawableResource("drawable:group_balance",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_balance.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_buy_empty: DrawableResource by lazy {
  DrawableResource("drawable:group_buy_empty",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_buy_empty.png", -1, -1),
    )
  )
}

/**
 * Every name here is lowercase with underscores. That form is valid both as a Kotlin identifier
 * and as a file name, which the shared-token scheme of property, id and path depends on.
 */
internal val Res.drawable.group_buy_mascot: DrawableResource by lazy {
  DrawableResource("drawable:group_buy_mascot",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_buy_mascot.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_countdown_bg: DrawableResource by lazy {
  DrawableResource("drawable:group_countdown_bg",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_countdown_bg.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_detail_banner: DrawableResource by lazy {
  DrawableResource("drawable:group_detail_banner",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_detail_banner.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_go_icon: DrawableResource by lazy {
  DrawableResource("drawable:group_go_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_go_icon.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_no_address: DrawableResource by lazy {
  DrawableResource("drawable:group_no_address",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_no_address.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_order_icon: DrawableResource by lazy {
  DrawableResource("drawable:group_order_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_order_icon.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_pay_button: DrawableResource by lazy {
  DrawableResource("drawable:group_pay_button",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_pay_button.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_people_icon: DrawableResource by lazy {
  DrawableResource("drawable:group_people_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_people_icon.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_price_active: DrawableResource by lazy {
  DrawableResource("drawable:group_price_active",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_price_active.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_price_ended: DrawableResource by lazy {
  DrawableResource("drawable:group_price_ended",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_price_ended.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_quantity_icon: DrawableResource by lazy {
  DrawableResource("drawable:group_quantity_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_quantity_icon.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_select: DrawableResource by lazy {
  DrawableResource("drawable:group_select",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_select.png", -1, -1),
    )
  )
}

/**
 * This is a separate descriptor from group_select, with its own file. Each property returns one
 * fixed resource, so any switching between the two states happens in the calling code.
 */
internal val Res.drawable.group_select_active: DrawableResource by lazy {
  DrawableResource("drawable:group_select_active",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_select_active.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_spec_icon: DrawableResource by lazy {
  DrawableResource("drawable:group_spec_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_spec_icon.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_tab_active: DrawableResource by lazy {
  DrawableResource("drawable:group_tab_active",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_tab_active.png", -1, -1),
    )
  )
}

internal val Res.drawable.group_tg_banner: DrawableResource by lazy {
  DrawableResource("drawable:group_tg_banner",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/group_tg_banner.png", -1, -1),
    )
  )
}

internal val Res.drawable.home_arrow_right: DrawableResource by lazy {
  DrawableResource("drawable:home_arrow_right",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/home_arrow_right.png", -1, -1),
    )
  )
}

internal val Res.drawable.home_bg: DrawableResource by lazy {
  // Traced through the template, this path becomes
  // composeResources/userapp.shared.generated.resources/drawable/home_bg.png. The id is
  // "drawable:home_bg", and the collect function later stores it under the key "home_bg".
  DrawableResource("drawable:home_bg",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "${MD}drawable/home_bg.png", -1, -1),
    )
  )
}

/**
 * Fills a caller-owned map with every descriptor in this file, keyed by bare name. Marking the
 * function itself with InternalResourceApi means any caller must opt in too. The properties, by
 * contrast, only use internal API inside this file, and the file-level opt-in covers that.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable2Resources(map: MutableMap<String, DrawableResource>) {
  // Reading Res.drawable.<name> here forces that property's lazy initializer, so one call builds
  // every descriptor in the file. Keys are the names without the "drawable:" prefix that the ids
  // carry, so "figma_order_check_vector" maps to the descriptor whose id is
  // "drawable:figma_order_check_vector".
  map.put("figma_order_check_vector", Res.drawable.figma_order_check_vector)
  // map.put replaces any existing value for an equal key. The keys in this function are all
  // distinct, so one call overwrites nothing of its own, but entries already in the map under
  // these names are replaced.
  map.put("figma_order_chevron_right_vector", Res.drawable.figma_order_chevron_right_vector)
  map.put("figma_order_chevron_vector", Res.drawable.figma_order_chevron_vector)
  map.put("figma_order_gold_vector", Res.drawable.figma_order_gold_vector)
  map.put("figma_order_more_vector", Res.drawable.figma_order_more_vector)
  map.put("figma_order_pin_vector", Res.drawable.figma_order_pin_vector)
  map.put("figma_order_share_vector", Res.drawable.figma_order_share_vector)
  map.put("figma_order_truck_vector", Res.drawable.figma_order_truck_vector)
  map.put("figma_order_wallet_vector", Res.drawable.figma_order_wallet_vector)
  map.put("figma_payment_success_vector", Res.drawable.figma_payment_success_vector)
  map.put("figma_product_back_vector", Res.drawable.figma_product_back_vector)
  map.put("figma_product_file_vector", Res.drawable.figma_product_file_vector)
  map.put("figma_product_grid_vector", Res.drawable.figma_product_grid_vector)
  map.put("figma_product_home_vector", Res.drawable.figma_product_home_vector)
  map.put("figma_product_info_vector", Res.drawable.figma_product_info_vector)
  map.put("figma_product_review_star_vector", Res.drawable.figma_product_review_star_vector)
  map.put("figma_product_service_vector", Res.drawable.figma_product_service_vector)
  map.put("figma_product_spec_close_vector", Res.drawable.figma_product_spec_close_vector)
  map.put("figma_ranking_share_vector", Res.drawable.figma_ranking_share_vector)
  map.put("figma_recommend_badge_vector", Res.drawable.figma_recommend_badge_vector)
  map.put("figma_recommend_copy_vector", Res.drawable.figma_recommend_copy_vector)
  map.put("figma_recommend_crown_vector", Res.drawable.figma_recommend_crown_vector)
  map.put("figma_recommend_currency_vector", Res.drawable.figma_recommend_currency_vector)
  map.put("figma_recommend_download_vector", Res.drawable.figma_recommend_download_vector)
  map.put("figma_recommend_shield_vector", Res.drawable.figma_recommend_shield_vector)
  map.put("figma_recommend_user_plus_vector", Res.drawable.figma_recommend_user_plus_vector)
  map.put("figma_recommend_users_vector", Res.drawable.figma_recommend_users_vector)
  map.put("figma_recommend_wallet_vector", Res.drawable.figma_recommend_wallet_vector)
  // Bitmap and vector entries go into the same map with the same value type. The key alone does
  // not say which kind of file is behind it; only the path inside the descriptor does.
  map.put("figma_recommender_hero", Res.drawable.figma_recommender_hero)
  map.put("figma_search_back_vector", Res.drawable.figma_search_back_vector)
  map.put("figma_search_icon_vector", Res.drawable.figma_search_icon_vector)
  map.put("figma_search_trash_vector", Res.drawable.figma_search_trash_vector)
  map.put("figma_service_beimall", Res.drawable.figma_service_beimall)
  map.put("figma_service_extract", Res.drawable.figma_service_extract)
  map.put("figma_service_membership", Res.drawable.figma_service_membership)
  map.put("figma_service_recharge", Res.drawable.figma_service_recharge)
  map.put("figma_service_recycle", Res.drawable.figma_service_recycle)
  map.put("figma_settings_about_vector", Res.drawable.figma_settings_about_vector)
  map.put("figma_settings_address_vector", Res.drawable.figma_settings_address_vector)
  map.put("figma_settings_back_vector", Res.drawable.figma_settings_back_vector)
  map.put("figma_settings_cancel_vector", Res.drawable.figma_settings_cancel_vector)
  map.put("figma_settings_card_vector", Res.drawable.figma_settings_card_vector)
  map.put("figma_settings_password_vector", Res.drawable.figma_settings_password_vector)
  map.put("figma_settings_privacy_vector", Res.drawable.figma_settings_privacy_vector)
  map.put("figma_settings_service_vector", Res.drawable.figma_settings_service_vector)
  map.put("figma_svip_help_vector", Res.drawable.figma_svip_help_vector)
  map.put("figma_svip_level_symbols", Res.drawable.figma_svip_level_symbols)
  map.put("figma_svip_level_symbols_alt", Res.drawable.figma_svip_level_symbols_alt)
  map.put("figma_svip_line_vector", Res.drawable.figma_svip_line_vector)
  map.put("figma_svip_privilege_deposit", Res.drawable.figma_svip_privilege_deposit)
  map.put("figma_svip_privilege_exchange", Res.drawable.figma_svip_privilege_exchange)
  map.put("figma_svip_privilege_redeem", Res.drawable.figma_svip_privilege_redeem)
  map.put("figma_svip_privilege_sell", Res.drawable.figma_svip_privilege_sell)
  map.put("figma_svip_promo_bag_vector", Res.drawable.figma_svip_promo_bag_vector)
  map.put("figma_svip_promo_share_vector", Res.drawable.figma_svip_promo_share_vector)
  map.put("figma_svip_symbol_moon", Res.drawable.figma_svip_symbol_moon)
  map.put("figma_svip_symbol_star", Res.drawable.figma_svip_symbol_star)
  map.put("figma_svip_symbol_sun", Res.drawable.figma_svip_symbol_sun)
  map.put("figma_svip_task_calendar_vector", Res.drawable.figma_svip_task_calendar_vector)
  map.put("figma_svip_task_card_vector", Res.drawable.figma_svip_task_card_vector)
  map.put("figma_svip_task_crown_vector", Res.drawable.figma_svip_task_crown_vector)
  map.put("figma_svip_task_profile_vector", Res.drawable.figma_svip_task_profile_vector)
  map.put("figma_svip_task_scale_vector", Res.drawable.figma_svip_task_scale_vector)
  // The function only adds entries: it never clears or reads the map. What else the map holds, and
  // whether the alphabetical insertion order used here is kept, depend on the map the caller
  // passes in.
  map.put("figma_tab_discover_vector", Res.drawable.figma_tab_discover_vector)
  map.put("figma_tab_home_vector", Res.drawable.figma_tab_home_vector)
  map.put("figma_tab_message_vector", Res.drawable.figma_tab_message_vector)
  map.put("figma_tab_plus_vector", Res.drawable.figma_tab_plus_vector)
  map.put("figma_tab_profile_vector", Res.drawable.figma_tab_profile_vector)
  map.put("figma_wallet_back_vector", Res.drawable.figma_wallet_back_vector)
  map.put("figma_wallet_process_vector", Res.drawable.figma_wallet_process_vector)
  map.put("figma_wallet_sell_vector", Res.drawable.figma_wallet_sell_vector)
  map.put("figma_wallet_shield_vector", Res.drawable.figma_wallet_shield_vector)
  map.put("figma_wallet_store_vector", Res.drawable.figma_wallet_store_vector)
  map.put("figma_wallet_transfer_vector", Res.drawable.figma_wallet_transfer_vector)
  // This call is split over two lines only for width; it is an ordinary put like the rest.
  map.put("figma_wallet_withdraw_metal_vector",
      Res.drawable.figma_wallet_withdraw_metal_vector)
  map.put("flash_sale_completed", Res.drawable.flash_sale_completed)
  map.put("flash_sale_location", Res.drawable.flash_sale_location)
  map.put("flash_sale_pending_ship", Res.drawable.flash_sale_pending_ship)
  map.put("gold_icoin", Res.drawable.gold_icoin)
  map.put("group_alipay", Res.drawable.group_alipay)
  map.put("group_balance", Res.drawable.group_balance)
  map.put("group_buy_empty", Res.drawable.group_buy_empty)
  map.put("group_buy_mascot", Res.drawable.group_buy_mascot)
  map.put("group_countdown_bg", Res.drawable.group_countdown_bg)
  map.put("group_detail_banner", Res.drawable.group_detail_banner)
  map.put("group_go_icon", Res.drawable.group_go_icon)
  map.put("group_no_address", Res.drawable.group_no_address)
  map.put("group_order_icon", Res.drawable.group_order_icon)
  map.put("group_pay_button", Res.drawable.group_pay_button)
  map.put("group_people_icon", Res.drawable.group_people_icon)
  map.put("group_price_active", Res.drawable.group_price_active)
  map.put("group_price_ended", Res.drawable.group_price_ended)
  map.put("group_quantity_icon", Res.drawable.group_quantity_icon)
  map.put("group_select", Res.drawable.group_select)
  map.put("group_select_active", Res.drawable.group_select_active)
  map.put("group_spec_icon", Res.drawable.group_spec_icon)
  map.put("group_tab_active", Res.drawable.group_tab_active)
  map.put("group_tg_banner", Res.drawable.group_tg_banner)
  map.put("home_arrow_right", Res.drawable.home_arrow_right)
  // This is the last entry. A property declared above but not listed here would still work through
  // Res.drawable yet be missing from the map, so each new image needs both a property and a put
  // line.
  map.put("home_bg", Res.drawable.home_bg)
}
