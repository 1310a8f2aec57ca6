package userapp.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Common prefix for every path in this file. With it, "${MD}drawable/about.jpg" expands to
 * "composeResources/userapp.shared.generated.resources/drawable/about.jpg". The reader looks for
 * the file at that full path, so the prefix must match the folder the files are packaged under.
 * Editing it moves all entries at once. Being private, it is visible only within this file.
 */
private const val MD: String = "composeResources/userapp.shared.generated.resources/"

@OptIn(InternalResourceApi::class)
val Res.drawable.about: DrawableResource by lazy { DrawableResource("drawable:about",
    setOf(ResourceItem(setOf(), "${MD}drawable/about.jpg", -1, -1),
    )) }

/**
 * by lazy defers building the DrawableResource until the first read and then returns that same
 * object on every later read. The default lazy mode is synchronized, so two threads reading it for
 * the first time still build it once.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.address_line: DrawableResource by lazy { DrawableResource("drawable:address_line",
    setOf(ResourceItem(setOf(), "${MD}drawable/address_line.png", -1, -1),
    )) }

/**
 * The text after "drawable:" in the id equals the property name and the key that
 * _collectCommonMainDrawable0Resources stores it under. Renaming an entry means changing all three
 * together. Otherwise lookups by name and direct reads drift apart.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.app_logo: DrawableResource by lazy { DrawableResource("drawable:app_logo",
    setOf(ResourceItem(setOf(), "${MD}drawable/app_logo.png", -1, -1),
    )) }

/**
 * art_collect and art_collect_active are two independent resources with two files. Nothing in this
 * file switches between them, so the calling code decides which one to show for a given state.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.art_collect: DrawableResource by lazy { DrawableResource("drawable:art_collect",
    setOf(ResourceItem(setOf(), "${MD}drawable/art_collect.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.art_collect_active: DrawableResource by lazy { DrawableResource("drawable:art_collect_active",
    setOf(ResourceItem(setOf(), "${MD}drawable/art_collect_active.png", -1, -1),
    )) }

/**
 * The set holds exactly one ResourceItem followed by a trailing comma. A variant for a locale,
 * theme or density would be another ResourceItem in this same set, with those qualifiers filled in
 * instead of left empty.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.art_comment: DrawableResource by lazy { DrawableResource("drawable:art_comment",
    setOf(ResourceItem(setOf(), "${MD}drawable/art_comment.png", -1, -1),
    )) }

/**
 * art_detail_like and its _active form are separate from art_like and art_like_active. That makes
 * four ids and four files, and none of them aliases another.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.art_detail_like: DrawableResource by lazy { DrawableResource("drawable:art_detail_like",
    setOf(ResourceItem(setOf(), "${MD}drawable/art_detail_like.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.art_detail_like_active: DrawableResource by lazy { DrawableResource("drawable:art_detail_like_active",
    setOf(ResourceItem(setOf(), "${MD}drawable/art_detail_like_active.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.art_like: DrawableResource by lazy { DrawableResource("drawable:art_like",
    setOf(ResourceItem(setOf(), "${MD}drawable/art_like.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.art_like_active: DrawableResource by lazy { DrawableResource("drawable:art_like_active",
    setOf(ResourceItem(setOf(), "${MD}drawable/art_like_active.png", -1, -1),
    )) }

/**
 * Across all entries, only the id and the file name change. The empty qualifier set and the -1
 * offset and size are the same everywhere, so any entry works as a template for a new one.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.art_share: DrawableResource by lazy { DrawableResource("drawable:art_share",
    setOf(ResourceItem(setOf(), "${MD}drawable/art_share.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.article_add: DrawableResource by lazy { DrawableResource("drawable:article_add",
    setOf(ResourceItem(setOf(), "${MD}drawable/article_add.png", -1, -1),
    )) }

/**
 * The four article_detail_ icons each have their own id and file. A missing file surfaces only
 * when the resource is loaded, not when the lazy property is built, since construction just
 * records the path.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.article_detail_bubble: DrawableResource by lazy { DrawableResource("drawable:article_detail_bubble",
    setOf(ResourceItem(setOf(), "${MD}drawable/article_detail_bubble.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.article_detail_emoji: DrawableResource by lazy { DrawableResource("drawable:article_detail_emoji",
    setOf(ResourceItem(setOf(), "${MD}drawable/article_detail_emoji.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.article_detail_heart: DrawableResource by lazy { DrawableResource("drawable:article_detail_heart",
    setOf(ResourceItem(setOf(), "${MD}drawable/article_detail_heart.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.article_detail_star: DrawableResource by lazy { DrawableResource("drawable:article_detail_star",
    setOf(ResourceItem(setOf(), "${MD}drawable/article_detail_star.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.article_video_play: DrawableResource by lazy { DrawableResource("drawable:article_video_play",
    setOf(ResourceItem(setOf(), "${MD}drawable/article_video_play.png", -1, -1),
    )) }

/**
 * The id and the path are separate strings that happen to share the name audio here. The file
 * actually read comes from the ResourceItem path, not from the id.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.audio: DrawableResource by lazy { DrawableResource("drawable:audio",
    setOf(ResourceItem(setOf(), "${MD}drawable/audio.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bag_buy_btn: DrawableResource by lazy { DrawableResource("drawable:bag_buy_btn",
    setOf(ResourceItem(setOf(), "${MD}drawable/bag_buy_btn.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bag_cart_icon: DrawableResource by lazy { DrawableResource("drawable:bag_cart_icon",
    setOf(ResourceItem(setOf(), "${MD}drawable/bag_cart_icon.png", -1, -1),
    )) }

/**
 * bag_item_bg and bag_item_bg_selected are a plain/selected pair of distinct resources. Choosing
 * between them per item is left to the caller.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.bag_item_bg: DrawableResource by lazy { DrawableResource("drawable:bag_item_bg",
    setOf(ResourceItem(setOf(), "${MD}drawable/bag_item_bg.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bag_item_bg_selected: DrawableResource by lazy { DrawableResource("drawable:bag_item_bg_selected",
    setOf(ResourceItem(setOf(), "${MD}drawable/bag_item_bg_selected.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bag_order_icon: DrawableResource by lazy { DrawableResource("drawable:bag_order_icon",
    setOf(ResourceItem(setOf(), "${MD}drawable/bag_order_icon.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bag_panel_bg: DrawableResource by lazy { DrawableResource("drawable:bag_panel_bg",
    setOf(ResourceItem(setOf(), "${MD}drawable/bag_panel_bg.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.balance_icon: DrawableResource by lazy { DrawableResource("drawable:balance_icon",
    setOf(ResourceItem(setOf(), "${MD}drawable/balance_icon.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bank_card_empty_character: DrawableResource by lazy {
      // Longer names wrap the constructor onto its own line. The result is the same kind of
      // DrawableResource as the single-line entries above.
      DrawableResource("drawable:bank_card_empty_character",
    setOf(ResourceItem(setOf(), "${MD}drawable/bank_card_empty_character.png", -1, -1),
    )) }

/**
 * The three bank_card_filled_ entries differ only in their suffix. Each still needs its own
 * property, id, path and collector line to be reachable both ways.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.bank_card_filled_alipay: DrawableResource by lazy {
      DrawableResource("drawable:bank_card_filled_alipay",
    setOf(ResourceItem(setOf(), "${MD}drawable/bank_card_filled_alipay.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bank_card_filled_bank: DrawableResource by lazy {
      DrawableResource("drawable:bank_card_filled_bank",
    setOf(ResourceItem(setOf(), "${MD}drawable/bank_card_filled_bank.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bank_card_filled_wechat: DrawableResource by lazy {
      DrawableResource("drawable:bank_card_filled_wechat",
    setOf(ResourceItem(setOf(), "${MD}drawable/bank_card_filled_wechat.png", -1, -1),
    )) }

/**
 * The bb_mall_ prefix is part of the name as written. The map key is the whole string
 * "bb_mall_arrow", not "arrow".
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.bb_mall_arrow: DrawableResource by lazy { DrawableResource("drawable:bb_mall_arrow",
    setOf(ResourceItem(setOf(), "${MD}drawable/bb_mall_arrow.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bb_mall_order: DrawableResource by lazy { DrawableResource("drawable:bb_mall_order",
    setOf(ResourceItem(setOf(), "${MD}drawable/bb_mall_order.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bb_mall_rule: DrawableResource by lazy { DrawableResource("drawable:bb_mall_rule",
    setOf(ResourceItem(setOf(), "${MD}drawable/bb_mall_rule.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bb_mall_tab: DrawableResource by lazy { DrawableResource("drawable:bb_mall_tab",
    setOf(ResourceItem(setOf(), "${MD}drawable/bb_mall_tab.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.beimall_credit_card: DrawableResource by lazy {
      DrawableResource("drawable:beimall_credit_card",
    setOf(ResourceItem(setOf(), "${MD}drawable/beimall_credit_card.png", -1, -1),
    )) }

/**
 * The beimall_ entries form one alphabetical run here and in the collector. Keeping both lists in
 * the same order makes a property without its map.put line easy to spot.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.beimall_task_browse: DrawableResource by lazy {
      DrawableResource("drawable:beimall_task_browse",
    setOf(ResourceItem(setOf(), "${MD}drawable/beimall_task_browse.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.beimall_task_coin: DrawableResource by lazy {
      DrawableResource("drawable:beimall_task_coin",
    setOf(ResourceItem(setOf(), "${MD}drawable/beimall_task_coin.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.beimall_task_share: DrawableResource by lazy {
      DrawableResource("drawable:beimall_task_share",
    setOf(ResourceItem(setOf(), "${MD}drawable/beimall_task_share.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.beimall_task_sign: DrawableResource by lazy {
      DrawableResource("drawable:beimall_task_sign",
    setOf(ResourceItem(setOf(), "${MD}drawable/beimall_task_sign.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.beimall_today_node: DrawableResource by lazy {
      DrawableResource("drawable:beimall_today_node",
    setOf(ResourceItem(setOf(), "${MD}drawable/beimall_today_node.png", -1, -1),
    )) }

/**
 * bio_verified, like every entry, has no qualifiers. On any device or locale it resolves to the
 * one bio_verified.png file.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.bio_verified: DrawableResource by lazy { DrawableResource("drawable:bio_verified",
    setOf(ResourceItem(setOf(), "${MD}drawable/bio_verified.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.board_notice: DrawableResource by lazy { DrawableResource("drawable:board_notice",
    setOf(ResourceItem(setOf(), "${MD}drawable/board_notice.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.board_recycle: DrawableResource by lazy { DrawableResource("drawable:board_recycle",
    setOf(ResourceItem(setOf(), "${MD}drawable/board_recycle.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.board_time: DrawableResource by lazy { DrawableResource("drawable:board_time",
    setOf(ResourceItem(setOf(), "${MD}drawable/board_time.png", -1, -1),
    )) }

/**
 * The brand_all_ images are keyed by their full names, prefix included. A lookup in the filled map
 * must use the complete string.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.brand_all_cai_bai: DrawableResource by lazy { DrawableResource("drawable:brand_all_cai_bai",
    setOf(ResourceItem(setOf(), "${MD}drawable/brand_all_cai_bai.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.brand_all_china_gold: DrawableResource by lazy {
      DrawableResource("drawable:brand_all_china_gold",
    setOf(ResourceItem(setOf(), "${MD}drawable/brand_all_china_gold.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.brand_all_chow_sang_sang: DrawableResource by lazy {
      DrawableResource("drawable:brand_all_chow_sang_sang",
    setOf(ResourceItem(setOf(), "${MD}drawable/brand_all_chow_sang_sang.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.brand_all_chow_tai_fook: DrawableResource by lazy {
      DrawableResource("drawable:brand_all_chow_tai_fook",
    setOf(ResourceItem(setOf(), "${MD}drawable/brand_all_chow_tai_fook.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.brand_all_lao_feng_xiang: DrawableResource by lazy {
      DrawableResource("drawable:brand_all_lao_feng_xiang",
    setOf(ResourceItem(setOf(), "${MD}drawable/brand_all_lao_feng_xiang.png", -1, -1),
    )) }

/**
 * This entry points at an .xml file rather than a bitmap. painterResource chooses vector handling
 * from the path's extension, since the ResourceItem carries no type of its own.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.business_center_broadcast: DrawableResource by lazy {
      DrawableResource("drawable:business_center_broadcast",
    setOf(ResourceItem(setOf(), "${MD}drawable/business_center_broadcast.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.business_center_mic: DrawableResource by lazy {
      DrawableResource("drawable:business_center_mic",
    setOf(ResourceItem(setOf(), "${MD}drawable/business_center_mic.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.business_center_store: DrawableResource by lazy {
      DrawableResource("drawable:business_center_store",
    setOf(ResourceItem(setOf(), "${MD}drawable/business_center_store.png", -1, -1),
    )) }

/**
 * The bxb_ entries run from bxb_cannot_afford to bxb_yeah, twelve in all. Each has a single .png
 * and a matching collector line.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.bxb_cannot_afford: DrawableResource by lazy { DrawableResource("drawable:bxb_cannot_afford",
    setOf(ResourceItem(setOf(), "${MD}drawable/bxb_cannot_afford.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bxb_eat_melon: DrawableResource by lazy { DrawableResource("drawable:bxb_eat_melon",
    setOf(ResourceItem(setOf(), "${MD}drawable/bxb_eat_melon.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bxb_flash_entrance: DrawableResource by lazy { DrawableResource("drawable:bxb_flash_entrance",
    setOf(ResourceItem(setOf(), "${MD}drawable/bxb_flash_entrance.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bxb_gold_price_up: DrawableResource by lazy { DrawableResource("drawable:bxb_gold_price_up",
    setOf(ResourceItem(setOf(), "${MD}drawable/bxb_gold_price_up.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bxb_love_you: DrawableResource by lazy { DrawableResource("drawable:bxb_love_you",
    setOf(ResourceItem(setOf(), "${MD}drawable/bxb_love_you.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bxb_richest: DrawableResource by lazy { DrawableResource("drawable:bxb_richest",
    setOf(ResourceItem(setOf(), "${MD}drawable/bxb_richest.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bxb_shy: DrawableResource by lazy { DrawableResource("drawable:bxb_shy",
    setOf(ResourceItem(setOf(), "${MD}drawable/bxb_shy.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bxb_wallet_empty: DrawableResource by lazy { DrawableResource("drawable:bxb_wallet_empty",
    setOf(ResourceItem(setOf(), "${MD}drawable/bxb_wallet_empty.png", -1, -1),
    )) }

/**
 * A lazy property is built only when something reads it. bxb_wealth_arrives costs nothing until it
 * is shown or until the collector runs.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.bxb_wealth_arrives: DrawableResource by lazy {
      DrawableResource("drawable:bxb_wealth_arrives",
    setOf(ResourceItem(setOf(), "${MD}drawable/bxb_wealth_arrives.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bxb_wealth_rolling: DrawableResource by lazy {
      DrawableResource("drawable:bxb_wealth_rolling",
    setOf(ResourceItem(setOf(), "${MD}drawable/bxb_wealth_rolling.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bxb_wow: DrawableResource by lazy { DrawableResource("drawable:bxb_wow",
    setOf(ResourceItem(setOf(), "${MD}drawable/bxb_wow.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.bxb_yeah: DrawableResource by lazy { DrawableResource("drawable:bxb_yeah",
    setOf(ResourceItem(setOf(), "${MD}drawable/bxb_yeah.png", -1, -1),
    )) }

/**
 * The card_manage_ entries come in bg/icon pairs per kind. Each half is a separate resource, so
 * replacing a background leaves its icon unchanged.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.card_manage_alipay_bg: DrawableResource by lazy {
      DrawableResource("drawable:card_manage_alipay_bg",
    setOf(ResourceItem(setOf(), "${MD}drawable/card_manage_alipay_bg.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.card_manage_alipay_icon: DrawableResource by lazy {
      DrawableResource("drawable:card_manage_alipay_icon",
    setOf(ResourceItem(setOf(), "${MD}drawable/card_manage_alipay_icon.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.card_manage_bank_bg: DrawableResource by lazy {
      DrawableResource("drawable:card_manage_bank_bg",
    setOf(ResourceItem(setOf(), "${MD}drawable/card_manage_bank_bg.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.card_manage_bank_icon: DrawableResource by lazy {
      DrawableResource("drawable:card_manage_bank_icon",
    setOf(ResourceItem(setOf(), "${MD}drawable/card_manage_bank_icon.png", -1, -1),
    )) }

/**
 * card_manage_delete and card_manage_edit are single images with no active or selected counterpart
 * in this file.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.card_manage_delete: DrawableResource by lazy { DrawableResource("drawable:card_manage_delete",
    setOf(ResourceItem(setOf(), "${MD}drawable/card_manage_delete.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.card_manage_edit: DrawableResource by lazy { DrawableResource("drawable:card_manage_edit",
    setOf(ResourceItem(setOf(), "${MD}drawable/card_manage_edit.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.cart_platform_logo: DrawableResource by lazy {
      DrawableResource("drawable:cart_platform_logo",
    setOf(ResourceItem(setOf(), "${MD}drawable/cart_platform_logo.png", -1, -1),
    )) }

/**
 * chat_empty is a separate image from common_state_empty. Screens that want the shared empty-state
 * picture must ask for the common_state_ one.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.chat_empty: DrawableResource by lazy { DrawableResource("drawable:chat_empty",
    setOf(ResourceItem(setOf(), "${MD}drawable/chat_empty.png", -1, -1),
    )) }

/**
 * The six common_state_ images cover empty, load failed, network error, not found, server error
 * and session expired. Each is reachable by name only because of its map.put line.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.common_state_empty: DrawableResource by lazy {
      DrawableResource("drawable:common_state_empty",
    setOf(ResourceItem(setOf(), "${MD}drawable/common_state_empty.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.common_state_load_failed: DrawableResource by lazy {
      DrawableResource("drawable:common_state_load_failed",
    setOf(ResourceItem(setOf(), "${MD}drawable/common_state_load_failed.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.common_state_network_error: DrawableResource by lazy {
      DrawableResource("drawable:common_state_network_error",
    setOf(ResourceItem(setOf(), "${MD}drawable/common_state_network_error.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.common_state_not_found: DrawableResource by lazy {
      DrawableResource("drawable:common_state_not_found",
    setOf(ResourceItem(setOf(), "${MD}drawable/common_state_not_found.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.common_state_server_error: DrawableResource by lazy {
      DrawableResource("drawable:common_state_server_error",
    setOf(ResourceItem(setOf(), "${MD}drawable/common_state_server_error.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.common_state_session_expired: DrawableResource by lazy {
      DrawableResource("drawable:common_state_session_expired",
    setOf(ResourceItem(setOf(), "${MD}drawable/common_state_session_expired.png", -1, -1),
    )) }

/**
 * The file is compose-multiplatform.xml, with hyphens. The property, the id and the map key use
 * compose_multiplatform instead, because a Kotlin identifier cannot hold a hyphen. A lookup for
 * "compose-multiplatform" in the filled map finds nothing, while the path must keep the hyphens to
 * match the file.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      DrawableResource("drawable:compose_multiplatform",
    setOf(ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.custom_factory_hero: DrawableResource by lazy {
      DrawableResource("drawable:custom_factory_hero",
    setOf(ResourceItem(setOf(), "${MD}drawable/custom_factory_hero.png", -1, -1),
    )) }

/**
 * custom_factory_hero_b and custom_factory_steps_b sit beside their unsuffixed forms as unrelated
 * resources. This file never picks between the two.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.custom_factory_hero_b: DrawableResource by lazy {
      DrawableResource("drawable:custom_factory_hero_b",
    setOf(ResourceItem(setOf(), "${MD}drawable/custom_factory_hero_b.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.custom_factory_steps: DrawableResource by lazy {
      DrawableResource("drawable:custom_factory_steps",
    setOf(ResourceItem(setOf(), "${MD}drawable/custom_factory_steps.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.custom_factory_steps_b: DrawableResource by lazy {
      DrawableResource("drawable:custom_factory_steps_b",
    setOf(ResourceItem(setOf(), "${MD}drawable/custom_factory_steps_b.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.custom_factory_warning: DrawableResource by lazy {
      DrawableResource("drawable:custom_factory_warning",
    setOf(ResourceItem(setOf(), "${MD}drawable/custom_factory_warning.png", -1, -1),
    )) }

/**
 * The three customer_ entries are distinct from customer-facing entries elsewhere in this file.
 * Only exact names match in the collector map.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.customer_recycle: DrawableResource by lazy { DrawableResource("drawable:customer_recycle",
    setOf(ResourceItem(setOf(), "${MD}drawable/customer_recycle.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.customer_team: DrawableResource by lazy { DrawableResource("drawable:customer_team",
    setOf(ResourceItem(setOf(), "${MD}drawable/customer_team.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.customer_tech: DrawableResource by lazy { DrawableResource("drawable:customer_tech",
    setOf(ResourceItem(setOf(), "${MD}drawable/customer_tech.png", -1, -1),
    )) }

/**
 * The four detail_ icons are plain .png entries. The word detail ties them to nothing else here;
 * article_detail_ and art_detail_ are separate groups.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.detail_home: DrawableResource by lazy { DrawableResource("drawable:detail_home",
    setOf(ResourceItem(setOf(), "${MD}drawable/detail_home.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.detail_order: DrawableResource by lazy { DrawableResource("drawable:detail_order",
    setOf(ResourceItem(setOf(), "${MD}drawable/detail_order.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.detail_service: DrawableResource by lazy { DrawableResource("drawable:detail_service",
    setOf(ResourceItem(setOf(), "${MD}drawable/detail_service.png", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.detail_share: DrawableResource by lazy { DrawableResource("drawable:detail_share",
    setOf(ResourceItem(setOf(), "${MD}drawable/detail_share.png", -1, -1),
    )) }

/**
 * emoji and article_detail_emoji resolve to different files despite the shared word.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.emoji: DrawableResource by lazy { DrawableResource("drawable:emoji",
    setOf(ResourceItem(setOf(), "${MD}drawable/emoji.png", -1, -1),
    )) }

/**
 * factory is a standalone image, not part of the custom_factory_ group.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.factory: DrawableResource by lazy { DrawableResource("drawable:factory",
    setOf(ResourceItem(setOf(), "${MD}drawable/factory.png", -1, -1),
    )) }

/**
 * figma_about_hero.png and about.jpg are two different resources with different formats. Swapping
 * one for the other changes both the id and the decoder used.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.figma_about_hero: DrawableResource by lazy { DrawableResource("drawable:figma_about_hero",
    setOf(ResourceItem(setOf(), "${MD}drawable/figma_about_hero.png", -1, -1),
    )) }

/**
 * All seven ..._vector entries point at .xml files, so painterResource treats them as vectors
 * rather than bitmaps. Each still has a single item with no density qualifier.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.figma_address_check_vector: DrawableResource by lazy {
      DrawableResource("drawable:figma_address_check_vector",
    setOf(ResourceItem(setOf(), "${MD}drawable/figma_address_check_vector.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.figma_beimall_back_vector: DrawableResource by lazy {
      DrawableResource("drawable:figma_beimall_back_vector",
    setOf(ResourceItem(setOf(), "${MD}drawable/figma_beimall_back_vector.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.figma_beimall_calendar_vector: DrawableResource by lazy {
      DrawableResource("drawable:figma_beimall_calendar_vector",
    setOf(ResourceItem(setOf(), "${MD}drawable/figma_beimall_calendar_vector.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.figma_beimall_card_vector: DrawableResource by lazy {
      DrawableResource("drawable:figma_beimall_card_vector",
    setOf(ResourceItem(setOf(), "${MD}drawable/figma_beimall_card_vector.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.figma_beimall_chevron_vector: DrawableResource by lazy {
      DrawableResource("drawable:figma_beimall_chevron_vector",
    setOf(ResourceItem(setOf(), "${MD}drawable/figma_beimall_chevron_vector.xml", -1, -1),
    )) }

@OptIn(InternalResourceApi::class)
val Res.drawable.figma_beimall_coin_vector: DrawableResource by lazy {
      DrawableResource("drawable:figma_beimall_coin_vector",
    setOf(ResourceItem(setOf(), "${MD}drawable/figma_beimall_coin_vector.xml", -1, -1),
    )) }

/**
 * This is the last property in the file. Anything added after it also needs a map.put line in the
 * collector below to be reachable by name.
 */
@OptIn(InternalResourceApi::class)
val Res.drawable.figma_beimall_eye_vector: DrawableResource by lazy {
      DrawableResource("drawable:figma_beimall_eye_vector",
    setOf(ResourceItem(setOf(), "${MD}drawable/figma_beimall_eye_vector.xml", -1, -1),
    )) }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys are the id minus its "drawable:" part: "drawable:about" becomes "about".
  map.put("about", Res.drawable.about)
  map.put("address_line", Res.drawable.address_line)
  map.put("app_logo", Res.drawable.app_logo)
  map.put("art_collect", Res.drawable.art_collect)
  map.put("art_collect_active", Res.drawable.art_collect_active)
  map.put("art_comment", Res.drawable.art_comment)
  map.put("art_detail_like", Res.drawable.art_detail_like)
  map.put("art_detail_like_active", Res.drawable.art_detail_like_active)
  map.put("art_like", Res.drawable.art_like)
  map.put("art_like_active", Res.drawable.art_like_active)
  map.put("art_share", Res.drawable.art_share)
  map.put("article_add", Res.drawable.article_add)
  map.put("article_detail_bubble", Res.drawable.article_detail_bubble)
  map.put("article_detail_emoji", Res.drawable.article_detail_emoji)
  map.put("article_detail_heart", Res.drawable.article_detail_heart)
  map.put("article_detail_star", Res.drawable.article_detail_star)
  map.put("article_video_play", Res.drawable.article_video_play)
  // Each stored value is the same instance the property returns. Res.drawable.audio read directly
  // and map["audio"] give one object.
  map.put("audio", Res.drawable.audio)
  map.put("bag_buy_btn", Res.drawable.bag_buy_btn)
  map.put("bag_cart_icon", Res.drawable.bag_cart_icon)
  map.put("bag_item_bg", Res.drawable.bag_item_bg)
  map.put("bag_item_bg_selected", Res.drawable.bag_item_bg_selected)
  map.put("bag_order_icon", Res.drawable.bag_order_icon)
  map.put("bag_panel_bg", Res.drawable.bag_panel_bg)
  map.put("balance_icon", Res.drawable.balance_icon)
  map.put("bank_card_empty_character", Res.drawable.bank_card_empty_character)
  map.put("bank_card_filled_alipay", Res.drawable.bank_card_filled_alipay)
  map.put("bank_card_filled_bank", Res.drawable.bank_card_filled_bank)
  map.put("bank_card_filled_wechat", Res.drawable.bank_card_filled_wechat)
  map.put("bb_mall_arrow", Res.drawable.bb_mall_arrow)
  map.put("bb_mall_order", Res.drawable.bb_mall_order)
  map.put("bb_mall_rule", Res.drawable.bb_mall_rule)
  map.put("bb_mall_tab", Res.drawable.bb_mall_tab)
  map.put("beimall_credit_card", Res.drawable.beimall_credit_card)
  map.put("beimall_task_browse", Res.drawable.beimall_task_browse)
  map.put("beimall_task_coin", Res.drawable.beimall_task_coin)
  map.put("beimall_task_share", Res.drawable.beimall_task_share)
  map.put("beimall_task_sign", Res.drawable.beimall_task_sign)
  map.put("beimall_today_node", Res.drawable.beimall_today_node)
  map.put("bio_verified", Res.drawable.bio_verified)
  map.put("board_notice", Res.drawable.board_notice)
  map.put("board_recycle", Res.drawable.board_recycle)
  map.put("board_time", Res.drawable.board_time)
  map.put("brand_all_cai_bai", Res.drawable.brand_all_cai_bai)
  map.put("brand_all_china_gold", Res.drawable.brand_all_china_gold)
  map.put("brand_all_chow_sang_sang", Res.drawable.brand_all_chow_sang_sang)
  map.put("brand_all_chow_tai_fook", Res.drawable.brand_all_chow_tai_fook)
  map.put("brand_all_lao_feng_xiang", Res.drawable.brand_all_lao_feng_xiang)
  // The key carries no file extension, so the .xml vector entries are looked up by bare name just
  // like the .png ones.
  map.put("business_center_broadcast", Res.drawable.business_center_broadcast)
  map.put("business_center_mic", Res.drawable.business_center_mic)
  map.put("business_center_store", Res.drawable.business_center_store)
  map.put("bxb_cannot_afford", Res.drawable.bxb_cannot_afford)
  map.put("bxb_eat_melon", Res.drawable.bxb_eat_melon)
  map.put("bxb_flash_entrance", Res.drawable.bxb_flash_entrance)
  map.put("bxb_gold_price_up", Res.drawable.bxb_gold_price_up)
  map.put("bxb_love_you", Res.drawable.bxb_love_you)
  map.put("bxb_richest", Res.drawable.bxb_richest)
  map.put("bxb_shy", Res.drawable.bxb_shy)
  map.put("bxb_wallet_empty", Res.drawable.bxb_wallet_empty)
  map.put("bxb_wealth_arrives", Res.drawable.bxb_wealth_arrives)
  map.put("bxb_wealth_rolling", Res.drawable.bxb_wealth_rolling)
  map.put("bxb_wow", Res.drawable.bxb_wow)
  map.put("bxb_yeah", Res.drawable.bxb_yeah)
  map.put("card_manage_alipay_bg", Res.drawable.card_manage_alipay_bg)
  map.put("card_manage_alipay_icon", Res.drawable.card_manage_alipay_icon)
  map.put("card_manage_bank_bg", Res.drawable.card_manage_bank_bg)
  map.put("card_manage_bank_icon", Res.drawable.card_manage_bank_icon)
  map.put("card_manage_delete", Res.drawable.card_manage_delete)
  map.put("card_manage_edit", Res.drawable.card_manage_edit)
  map.put("cart_platform_logo", Res.drawable.cart_platform_logo)
  map.put("chat_empty", Res.drawable.chat_empty)
  map.put("common_state_empty", Res.drawable.common_state_empty)
  map.put("common_state_load_failed", Res.drawable.common_state_load_failed)
  map.put("common_state_network_error", Res.drawable.common_state_network_error)
  map.put("common_state_not_found", Res.drawable.common_state_not_found)
  map.put("common_state_server_error", Res.drawable.common_state_server_error)
  map.put("common_state_session_expired", Res.drawable.common_state_session_expired)
  // The underscore key here is what a lookup must use, even though the file on disk is named with
  // hyphens.
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("custom_factory_hero", Res.drawable.custom_factory_hero)
  map.put("custom_factory_hero_b", Res.drawable.custom_factory_hero_b)
  map.put("custom_factory_steps", Res.drawable.custom_factory_steps)
  map.put("custom_factory_steps_b", Res.drawable.custom_factory_steps_b)
  map.put("custom_factory_warning", Res.drawable.custom_factory_warning)
  map.put("customer_recycle", Res.drawable.customer_recycle)
  map.put("customer_team", Res.drawable.customer_team)
  map.put("customer_tech", Res.drawable.customer_tech)
  map.put("detail_home", Res.drawable.detail_home)
  map.put("detail_order", Res.drawable.detail_order)
  map.put("detail_service", Res.drawable.detail_service)
  map.put("detail_share", Res.drawable.detail_share)
  // Each key appears once, so no put in this function overwrites another from the same call.
  map.put("emoji", Res.drawable.emoji)
  map.put("factory", Res.drawable.factory)
  map.put("figma_about_hero", Res.drawable.figma_about_hero)
  map.put("figma_address_check_vector", Res.drawable.figma_address_check_vector)
  map.put("figma_beimall_back_vector", Res.drawable.figma_beimall_back_vector)
  map.put("figma_beimall_calendar_vector", Res.drawable.figma_beimall_calendar_vector)
  map.put("figma_beimall_card_vector", Res.drawable.figma_beimall_card_vector)
  map.put("figma_beimall_chevron_vector", Res.drawable.figma_beimall_chevron_vector)
  map.put("figma_beimall_coin_vector", Res.drawable.figma_beimall_coin_vector)
  // The final put mirrors the final property. The map ends up with exactly one entry per property
  // declared above.
  map.put("figma_beimall_eye_vector", Res.drawable.figma_beimall_eye_vector)
}
