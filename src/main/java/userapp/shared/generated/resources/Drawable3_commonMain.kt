/*
 * Exposes a hundred image resources as read-only extension properties on Res.drawable. Each
 * property is backed by a private lazy delegate that builds a DrawableResource the first time it
 * is read and returns that same instance afterwards. Every resource holds exactly one ResourceItem
 * with an empty qualifier set and a path under the shared MD prefix, so there is a single variant
 * and no locale, theme or density choice to make. The internal collector at the end reads every
 * property and stores it in a caller-supplied map under its bare name, which forces all hundred
 * delegates to initialize. The file-wide opt-in covers every use of the internal resource API
 * below.
 */
@file:OptIn(InternalResourceApi::class)

package userapp.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Path prefix shared by every file in this set. String templates put it in front of a relative
 * path, so "${MD}drawable/login_bg.png" becomes
 * "composeResources/userapp.shared.generated.resources/drawable/login_bg.png". Because it is
 * private and const, it is inlined at each use and is invisible outside this file. Moving the
 * resource folder means changing only this value. It must keep its trailing slash, or every joined
 * path loses its separator.
 */
private const val MD: String = "composeResources/userapp.shared.generated.resources/"

/**
 * With no mode argument, Kotlin's lazy is synchronized: the block runs at most once even if
 * several threads read the property at the same time, and every later read returns the cached
 * DrawableResource. Loading the file creates only the cheap Lazy wrappers. The blocks themselves
 * run on first access, either through Res.drawable.home_empty_heng or through the collector
 * function.
 */
private val home_empty_heng_delegate = lazy {
    // The id is "drawable:" followed by the name. The set holds one ResourceItem whose qualifier
    // set is empty, which makes it the default and only candidate in any environment. The two -1
    // arguments are offset and size; with both at -1 the resource reader loads the whole file at
    // the path rather than a byte range inside a larger one. The id suffix, the file stem and the
    // collector's map key must stay identical, so that lookup by name and direct property access
    // reach the same image.
    DrawableResource("drawable:home_empty_heng", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/home_empty_heng.png", -1, -1),
    ))

}

/**
 * Each delegate is independent. Reading home_join_cart builds only this DrawableResource and
 * leaves the other ninety-nine unbuilt, so an image that is never used costs only its Lazy
 * wrapper.
 */
private val home_join_cart_delegate = lazy {
    DrawableResource("drawable:home_join_cart", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/home_join_cart.png", -1, -1),
    ))

}

private val home_search_delegate = lazy {
    DrawableResource("drawable:home_search", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/home_search.png", -1, -1),
    ))

}

/**
 * home_search and home_search1 are separate entries whose ids, paths and map keys differ only by
 * the trailing 1. The digit is part of the name, not a qualifier, so the two never compete during
 * variant selection. Each always resolves to its own file.
 */
private val home_search1_delegate = lazy {
    DrawableResource("drawable:home_search1", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/home_search1.png", -1, -1),
    ))

}

private val home_shiwu_delegate = lazy {
    DrawableResource("drawable:home_shiwu", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/home_shiwu.png", -1, -1),
    ))

}

/**
 * setOf with a single element and a trailing comma gives a one-item set. If two identical
 * ResourceItem values were listed, set semantics would collapse them into one, so duplicating a
 * line here adds no second candidate.
 */
private val home_slider_delegate = lazy {
    DrawableResource("drawable:home_slider", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/home_slider.png", -1, -1),
    ))

}

private val home_tips_delegate = lazy {
    DrawableResource("drawable:home_tips", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/home_tips.png", -1, -1),
    ))

}

private val home_upload_delegate = lazy {
    DrawableResource("drawable:home_upload", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/home_upload.png", -1, -1),
    ))

}

private val icon_menu_delegate = lazy {
    DrawableResource("drawable:icon_menu", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/icon_menu.png", -1, -1),
    ))

}

private val image_zu_delegate = lazy {
    DrawableResource("drawable:image_zu", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/image_zu.png", -1, -1),
    ))

}

private val jianpan_delegate = lazy {
    DrawableResource("drawable:jianpan", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/jianpan.png", -1, -1),
    ))

}

/**
 * Declaration order in this file follows the names alphabetically, but it has no runtime effect:
 * each delegate is built only when its own property is read, and no delegate refers to another.
 */
private val jintiao_delegate = lazy {
    DrawableResource("drawable:jintiao", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/jintiao.png", -1, -1),
    ))

}

/**
 * The three join_card entries share a prefix, but nothing in the code groups them. Each has its
 * own id, its own file and its own map key, and is fetched individually.
 */
private val join_card_purchasing_delegate = lazy {
    DrawableResource("drawable:join_card_purchasing", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/join_card_purchasing.png", -1, -1),
    ))

}

private val join_card_recommend_delegate = lazy {
    DrawableResource("drawable:join_card_recommend", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/join_card_recommend.png", -1, -1),
    ))

}

private val join_card_settle_delegate = lazy {
    DrawableResource("drawable:join_card_settle", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/join_card_settle.png", -1, -1),
    ))

}

/**
 * The _new suffix on this and the next two entries is part of the name and of the file stem. A
 * lookup using the name without the suffix would find no key for these images in the collector's
 * map.
 */
private val join_creator_new_delegate = lazy {
    DrawableResource("drawable:join_creator_new", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/join_creator_new.png", -1, -1),
    ))

}

private val join_merchant_new_delegate = lazy {
    DrawableResource("drawable:join_merchant_new", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/join_merchant_new.png", -1, -1),
    ))

}

private val join_recommender_new_delegate = lazy {
    DrawableResource("drawable:join_recommender_new", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/join_recommender_new.png", -1, -1),
    ))

}

/**
 * The only entry in this set whose file ends in .jpg. The extension appears only in the path
 * string; the id and the map key carry no extension. Changing this image's format means editing
 * this path and nothing else.
 */
private val launch_splash_delegate = lazy {
    DrawableResource("drawable:launch_splash", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/launch_splash.jpg", -1, -1),
    ))

}

/**
 * The DrawableResource built here holds only the id string and the item set. Reading the property
 * does not read the image file; bytes are loaded later by whatever consumes the resource through
 * the library.
 */
private val live_announce_bg_delegate = lazy {
    DrawableResource("drawable:live_announce_bg", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_announce_bg.png", -1, -1),
    ))

}

private val live_cart_icon_delegate = lazy {
    DrawableResource("drawable:live_cart_icon", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_cart_icon.png", -1, -1),
    ))

}

private val live_close_icon_delegate = lazy {
    DrawableResource("drawable:live_close_icon", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_close_icon.png", -1, -1),
    ))

}

private val live_default_avatar_delegate = lazy {
    DrawableResource("drawable:live_default_avatar", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_default_avatar.png", -1, -1),
    ))

}

/**
 * The six live_detail entries that start here are separate resources, not variants of one. Adding
 * a seventh needs its own delegate, property and map entry like any other.
 */
private val live_detail_cart_delegate = lazy {
    DrawableResource("drawable:live_detail_cart", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_detail_cart.png", -1, -1),
    ))

}

private val live_detail_guarantee_delegate = lazy {
    DrawableResource("drawable:live_detail_guarantee", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_detail_guarantee.png", -1, -1),
    ))

}

private val live_detail_quality_delegate = lazy {
    DrawableResource("drawable:live_detail_quality", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_detail_quality.png", -1, -1),
    ))

}

private val live_detail_service_delegate = lazy {
    DrawableResource("drawable:live_detail_service", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_detail_service.png", -1, -1),
    ))

}

private val live_detail_shipping_delegate = lazy {
    DrawableResource("drawable:live_detail_shipping", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_detail_shipping.png", -1, -1),
    ))

}

private val live_detail_spec_delegate = lazy {
    DrawableResource("drawable:live_detail_spec", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_detail_spec.png", -1, -1),
    ))

}

private val live_emoji_icon_delegate = lazy {
    DrawableResource("drawable:live_emoji_icon", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_emoji_icon.png", -1, -1),
    ))

}

/**
 * A variant of this image, such as one for a dark theme or another screen density, would be
 * another ResourceItem with non-empty qualifiers in this set. As written, the set has one element,
 * so selection always returns this path.
 */
private val live_featured_bg_delegate = lazy {
    DrawableResource("drawable:live_featured_bg", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_featured_bg.png", -1, -1),
    ))

}

private val live_featured_close_delegate = lazy {
    DrawableResource("drawable:live_featured_close", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_featured_close.png", -1, -1),
    ))

}

private val live_featured_explaining_delegate = lazy {
    DrawableResource("drawable:live_featured_explaining", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_featured_explaining.png", -1, -1),
    ))

}

private val live_featured_img_frame_delegate = lazy {
    DrawableResource("drawable:live_featured_img_frame", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_featured_img_frame.png", -1, -1),
    ))

}

private val live_featured_price_btn_delegate = lazy {
    DrawableResource("drawable:live_featured_price_btn", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_featured_price_btn.png", -1, -1),
    ))

}

private val live_follow_btn_delegate = lazy {
    DrawableResource("drawable:live_follow_btn", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_follow_btn.png", -1, -1),
    ))

}

private val live_gold_price_bg_delegate = lazy {
    DrawableResource("drawable:live_gold_price_bg", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_gold_price_bg.png", -1, -1),
    ))

}

private val live_input_bg_delegate = lazy {
    DrawableResource("drawable:live_input_bg", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_input_bg.png", -1, -1),
    ))

}

/**
 * Ten numbered frames, live_like_01 to live_like_10, follow the same pattern. The two-digit
 * padding keeps their names in numeric order under plain string sorting, where "10" would
 * otherwise sort before "2".
 */
private val live_like_01_delegate = lazy {
    DrawableResource("drawable:live_like_01", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_like_01.png", -1, -1),
    ))

}

private val live_like_02_delegate = lazy {
    DrawableResource("drawable:live_like_02", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_like_02.png", -1, -1),
    ))

}

private val live_like_03_delegate = lazy {
    DrawableResource("drawable:live_like_03", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_like_03.png", -1, -1),
    ))

}

private val live_like_04_delegate = lazy {
    DrawableResource("drawable:live_like_04", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_like_04.png", -1, -1),
    ))

}

private val live_like_05_delegate = lazy {
    DrawableResource("drawable:live_like_05", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_like_05.png", -1, -1),
    ))

}

private val live_like_06_delegate = lazy {
    DrawableResource("drawable:live_like_06", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_like_06.png", -1, -1),
    ))

}

private val live_like_07_delegate = lazy {
    DrawableResource("drawable:live_like_07", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_like_07.png", -1, -1),
    ))

}

private val live_like_08_delegate = lazy {
    DrawableResource("drawable:live_like_08", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_like_08.png", -1, -1),
    ))

}

private val live_like_09_delegate = lazy {
    DrawableResource("drawable:live_like_09", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_like_09.png", -1, -1),
    ))

}

/**
 * Last of the numbered frames. Nothing iterates over the numbers, so an eleventh frame needs a new
 * delegate here, a matching extension property and a matching map.put.
 */
private val live_like_10_delegate = lazy {
    DrawableResource("drawable:live_like_10", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_like_10.png", -1, -1),
    ))

}

/**
 * Separate from the numbered frames despite the shared live_like_ prefix. A name built from
 * "live_like_" plus a two-digit number never lands on this entry.
 */
private val live_like_icon_delegate = lazy {
    DrawableResource("drawable:live_like_icon", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_like_icon.png", -1, -1),
    ))

}

private val live_nickname_bg_delegate = lazy {
    DrawableResource("drawable:live_nickname_bg", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_nickname_bg.png", -1, -1),
    ))

}

private val live_online_icon_delegate = lazy {
    DrawableResource("drawable:live_online_icon", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_online_icon.png", -1, -1),
    ))

}

private val live_room_avatar_frame_delegate = lazy {
    DrawableResource("drawable:live_room_avatar_frame", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_room_avatar_frame.png", -1, -1),
    ))

}

private val live_room_v2_bag_delegate = lazy {
    DrawableResource("drawable:live_room_v2_bag", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_room_v2_bag.png", -1, -1),
    ))

}

private val live_room_v2_emoji_delegate = lazy {
    DrawableResource("drawable:live_room_v2_emoji", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_room_v2_emoji.png", -1, -1),
    ))

}

private val live_room_v2_like_delegate = lazy {
    DrawableResource("drawable:live_room_v2_like", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_room_v2_like.png", -1, -1),
    ))

}

private val live_room_v2_share_delegate = lazy {
    DrawableResource("drawable:live_room_v2_share", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_room_v2_share.png", -1, -1),
    ))

}

/**
 * The live_share entries that start here resolve to five distinct files. Sharing a prefix gives
 * them no common parent object; each property stands alone.
 */
private val live_share_close_delegate = lazy {
    DrawableResource("drawable:live_share_close", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_share_close.png", -1, -1),
    ))

}

private val live_share_icon_delegate = lazy {
    DrawableResource("drawable:live_share_icon", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_share_icon.png", -1, -1),
    ))

}

private val live_share_link_delegate = lazy {
    DrawableResource("drawable:live_share_link", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_share_link.png", -1, -1),
    ))

}

private val live_share_panel_bg_delegate = lazy {
    DrawableResource("drawable:live_share_panel_bg", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_share_panel_bg.png", -1, -1),
    ))

}

private val live_share_wechat_delegate = lazy {
    DrawableResource("drawable:live_share_wechat", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_share_wechat.png", -1, -1),
    ))

}

private val live_watch_icon_delegate = lazy {
    DrawableResource("drawable:live_watch_icon", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/live_watch_icon.png", -1, -1),
    ))

}

private val login_bg_delegate = lazy {
    DrawableResource("drawable:login_bg", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/login_bg.png", -1, -1),
    ))

}

/**
 * The two login_switch images are unrelated in code. Swapping one for the other in a layout is a
 * choice made by the caller, not something this file encodes.
 */
private val login_switch_lock_delegate = lazy {
    DrawableResource("drawable:login_switch_lock", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/login_switch_lock.png", -1, -1),
    ))

}

private val login_switch_phone_delegate = lazy {
    DrawableResource("drawable:login_switch_phone", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/login_switch_phone.png", -1, -1),
    ))

}

private val login_tab_delegate = lazy {
    DrawableResource("drawable:login_tab", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/login_tab.png", -1, -1),
    ))

}

private val login_tab1_delegate = lazy {
    DrawableResource("drawable:login_tab1", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/login_tab1.png", -1, -1),
    ))

}

/**
 * Renaming a Kotlin property does not change the id string or the map key, which are literals. All
 * three must be edited together, or lookup by name and direct access will disagree.
 */
private val medal_real_name_verified_delegate = lazy {
    DrawableResource("drawable:medal_real_name_verified", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/medal_real_name_verified.png", -1, -1),
    ))

}

private val medal_recommender_delegate = lazy {
    DrawableResource("drawable:medal_recommender", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/medal_recommender.png", -1, -1),
    ))

}

private val medal_shopping_agent_delegate = lazy {
    DrawableResource("drawable:medal_shopping_agent", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/medal_shopping_agent.png", -1, -1),
    ))

}

/**
 * Five membership_benefit entries begin here, each backed by its own PNG under drawable/. A
 * missing file is not detected when this block runs, because the block only builds the path
 * string.
 */
private val membership_benefit_clock_delegate = lazy {
    DrawableResource("drawable:membership_benefit_clock", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/membership_benefit_clock.png", -1, -1),
    ))

}

private val membership_benefit_gift_delegate = lazy {
    DrawableResource("drawable:membership_benefit_gift", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/membership_benefit_gift.png", -1, -1),
    ))

}

private val membership_benefit_settings_delegate = lazy {
    DrawableResource("drawable:membership_benefit_settings", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/membership_benefit_settings.png", -1, -1),
    ))

}

private val membership_benefit_truck_delegate = lazy {
    DrawableResource("drawable:membership_benefit_truck", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/membership_benefit_truck.png", -1, -1),
    ))

}

private val membership_benefit_users_delegate = lazy {
    DrawableResource("drawable:membership_benefit_users", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/membership_benefit_users.png", -1, -1),
    ))

}

private val merchant_id_back_delegate = lazy {
    DrawableResource("drawable:merchant_id_back", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/merchant_id_back.png", -1, -1),
    ))

}

private val merchant_id_front_delegate = lazy {
    DrawableResource("drawable:merchant_id_front", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/merchant_id_front.png", -1, -1),
    ))

}

/**
 * The four merchant_store entries follow the same one-item, whole-file shape as every other entry.
 * Nothing distinguishes them at runtime beyond their ids and paths.
 */
private val merchant_store_approval_delegate = lazy {
    DrawableResource("drawable:merchant_store_approval", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/merchant_store_approval.png", -1, -1),
    ))

}

private val merchant_store_crown_delegate = lazy {
    DrawableResource("drawable:merchant_store_crown", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/merchant_store_crown.png", -1, -1),
    ))

}

private val merchant_store_message_delegate = lazy {
    DrawableResource("drawable:merchant_store_message", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/merchant_store_message.png", -1, -1),
    ))

}

private val merchant_store_refund_delegate = lazy {
    DrawableResource("drawable:merchant_store_refund", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/merchant_store_refund.png", -1, -1),
    ))

}

/**
 * The message_promo entries form one alphabetical run here and again in the property and collector
 * sections. Keeping the three sections in the same order makes a missing entry easy to spot.
 */
private val message_promo_flash_sale_delegate = lazy {
    DrawableResource("drawable:message_promo_flash_sale", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/message_promo_flash_sale.png", -1, -1),
    ))

}

private val message_promo_member_day_delegate = lazy {
    DrawableResource("drawable:message_promo_member_day", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/message_promo_member_day.png", -1, -1),
    ))

}

private val message_promo_new_user_delegate = lazy {
    DrawableResource("drawable:message_promo_new_user", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/message_promo_new_user.png", -1, -1),
    ))

}

private val message_promo_points_delegate = lazy {
    DrawableResource("drawable:message_promo_points", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/message_promo_points.png", -1, -1),
    ))

}

private val metal_gold_delegate = lazy {
    DrawableResource("drawable:metal_gold", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/metal_gold.png", -1, -1),
    ))

}

private val metal_icon_ag_delegate = lazy {
    DrawableResource("drawable:metal_icon_ag", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/metal_icon_ag.png", -1, -1),
    ))

}

private val metal_icon_au_delegate = lazy {
    DrawableResource("drawable:metal_icon_au", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/metal_icon_au.png", -1, -1),
    ))

}

private val metal_icon_pt_delegate = lazy {
    DrawableResource("drawable:metal_icon_pt", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/metal_icon_pt.png", -1, -1),
    ))

}

private val metal_platinum_delegate = lazy {
    DrawableResource("drawable:metal_platinum", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/metal_platinum.png", -1, -1),
    ))

}

private val metal_silver_delegate = lazy {
    DrawableResource("drawable:metal_silver", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/metal_silver.png", -1, -1),
    ))

}

/**
 * The avatar and cover entries are numbered from 1 without padding, unlike the live_like frames.
 * Each run has fewer than ten members, so string order still matches numeric order.
 */
private val mock_message_comment_avatar_1_delegate = lazy {
    DrawableResource("drawable:mock_message_comment_avatar_1", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/mock_message_comment_avatar_1.png", -1, -1),
    ))

}

private val mock_message_comment_avatar_2_delegate = lazy {
    DrawableResource("drawable:mock_message_comment_avatar_2", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/mock_message_comment_avatar_2.png", -1, -1),
    ))

}

private val mock_message_comment_avatar_3_delegate = lazy {
    DrawableResource("drawable:mock_message_comment_avatar_3", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/mock_message_comment_avatar_3.png", -1, -1),
    ))

}

private val mock_message_comment_avatar_4_delegate = lazy {
    DrawableResource("drawable:mock_message_comment_avatar_4", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/mock_message_comment_avatar_4.png", -1, -1),
    ))

}

private val mock_message_comment_cover_1_delegate = lazy {
    DrawableResource("drawable:mock_message_comment_cover_1", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/mock_message_comment_cover_1.png", -1, -1),
    ))

}

private val mock_message_comment_cover_2_delegate = lazy {
    DrawableResource("drawable:mock_message_comment_cover_2", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/mock_message_comment_cover_2.png", -1, -1),
    ))

}

private val mock_message_comment_cover_3_delegate = lazy {
    DrawableResource("drawable:mock_message_comment_cover_3", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/mock_message_comment_cover_3.png", -1, -1),
    ))

}

private val mock_message_comment_cover_4_delegate = lazy {
    DrawableResource("drawable:mock_message_comment_cover_4", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/mock_message_comment_cover_4.png", -1, -1),
    ))

}

/**
 * Last delegate in the file. A new drawable in this set needs its own delegate, an extension
 * property below and a map.put in the collector; otherwise it is reachable one way but not the
 * other.
 */
private val mock_message_follow_avatar_1_delegate = lazy {
    DrawableResource("drawable:mock_message_follow_avatar_1", setOf(
        ResourceItem(setOf(),
            "${MD}drawable/mock_message_follow_avatar_1.png", -1, -1),
    ))

}

/**
 * An extension property on Res.drawable has no backing field. Reads go through the delegate's
 * getValue, which ignores the receiver, so every read returns the same cached DrawableResource.
 * The property is public and read-only: callers get the resource but cannot replace it.
 */
public val Res.drawable.home_empty_heng: DrawableResource by home_empty_heng_delegate

public val Res.drawable.home_join_cart: DrawableResource by home_join_cart_delegate

public val Res.drawable.home_search: DrawableResource by home_search_delegate

public val Res.drawable.home_search1: DrawableResource by home_search1_delegate

public val Res.drawable.home_shiwu: DrawableResource by home_shiwu_delegate

public val Res.drawable.home_slider: DrawableResource by home_slider_delegate

public val Res.drawable.home_tips: DrawableResource by home_tips_delegate

public val Res.drawable.home_upload: DrawableResource by home_upload_delegate

public val Res.drawable.icon_menu: DrawableResource by icon_menu_delegate

public val Res.drawable.image_zu: DrawableResource by image_zu_delegate

public val Res.drawable.jianpan: DrawableResource by jianpan_delegate

public val Res.drawable.jintiao: DrawableResource by jintiao_delegate

public val Res.drawable.join_card_purchasing: DrawableResource by join_card_purchasing_delegate

public val Res.drawable.join_card_recommend: DrawableResource by join_card_recommend_delegate

public val Res.drawable.join_card_settle: DrawableResource by join_card_settle_delegate

public val Res.drawable.join_creator_new: DrawableResource by join_creator_new_delegate

public val Res.drawable.join_merchant_new: DrawableResource by join_merchant_new_delegate

public val Res.drawable.join_recommender_new: DrawableResource by join_recommender_new_delegate

/**
 * Reading this property builds only the launch_splash resource, even if it is the very first
 * drawable touched after the app starts.
 */
public val Res.drawable.launch_splash: DrawableResource by launch_splash_delegate

public val Res.drawable.live_announce_bg: DrawableResource by live_announce_bg_delegate

public val Res.drawable.live_cart_icon: DrawableResource by live_cart_icon_delegate

public val Res.drawable.live_close_icon: DrawableResource by live_close_icon_delegate

public val Res.drawable.live_default_avatar: DrawableResource by live_default_avatar_delegate

public val Res.drawable.live_detail_cart: DrawableResource by live_detail_cart_delegate

public val Res.drawable.live_detail_guarantee: DrawableResource by live_detail_guarantee_delegate

public val Res.drawable.live_detail_quality: DrawableResource by live_detail_quality_delegate

public val Res.drawable.live_detail_service: DrawableResource by live_detail_service_delegate

public val Res.drawable.live_detail_shipping: DrawableResource by live_detail_shipping_delegate

public val Res.drawable.live_detail_spec: DrawableResource by live_detail_spec_delegate

public val Res.drawable.live_emoji_icon: DrawableResource by live_emoji_icon_delegate

public val Res.drawable.live_featured_bg: DrawableResource by live_featured_bg_delegate

public val Res.drawable.live_featured_close: DrawableResource by live_featured_close_delegate

public val Res.drawable.live_featured_explaining: DrawableResource by live_featured_explaining_delegate

public val Res.drawable.live_featured_img_frame: DrawableResource by live_featured_img_frame_delegate

public val Res.drawable.live_featured_price_btn: DrawableResource by live_featured_price_btn_delegate

public val Res.drawable.live_follow_btn: DrawableResource by live_follow_btn_delegate

public val Res.drawable.live_gold_price_bg: DrawableResource by live_gold_price_bg_delegate

public val Res.drawable.live_input_bg: DrawableResource by live_input_bg_delegate

/**
 * Each numbered frame is a separate top-level property, so code that shows them in sequence has to
 * name each one or look them up by key in the collector's map.
 */
public val Res.drawable.live_like_01: DrawableResource by live_like_01_delegate

public val Res.drawable.live_like_02: DrawableResource by live_like_02_delegate

public val Res.drawable.live_like_03: DrawableResource by live_like_03_delegate

public val Res.drawable.live_like_04: DrawableResource by live_like_04_delegate

public val Res.drawable.live_like_05: DrawableResource by live_like_05_delegate

public val Res.drawable.live_like_06: DrawableResource by live_like_06_delegate

public val Res.drawable.live_like_07: DrawableResource by live_like_07_delegate

public val Res.drawable.live_like_08: DrawableResource by live_like_08_delegate

public val Res.drawable.live_like_09: DrawableResource by live_like_09_delegate

public val Res.drawable.live_like_10: DrawableResource by live_like_10_delegate

public val Res.drawable.live_like_icon: DrawableResource by live_like_icon_delegate

public val Res.drawable.live_nickname_bg: DrawableResource by live_nickname_bg_delegate

public val Res.drawable.live_online_icon: DrawableResource by live_online_icon_delegate

public val Res.drawable.live_room_avatar_frame: DrawableResource by live_room_avatar_frame_delegate

public val Res.drawable.live_room_v2_bag: DrawableResource by live_room_v2_bag_delegate

public val Res.drawable.live_room_v2_emoji: DrawableResource by live_room_v2_emoji_delegate

public val Res.drawable.live_room_v2_like: DrawableResource by live_room_v2_like_delegate

public val Res.drawable.live_room_v2_share: DrawableResource by live_room_v2_share_delegate

public val Res.drawable.live_share_close: DrawableResource by live_share_close_delegate

public val Res.drawable.live_share_icon: DrawableResource by live_share_icon_delegate

public val Res.drawable.live_share_link: DrawableResource by live_share_link_delegate

public val Res.drawable.live_share_panel_bg: DrawableResource by live_share_panel_bg_delegate

public val Res.drawable.live_share_wechat: DrawableResource by live_share_wechat_delegate

public val Res.drawable.live_watch_icon: DrawableResource by live_watch_icon_delegate

public val Res.drawable.login_bg: DrawableResource by login_bg_delegate

public val Res.drawable.login_switch_lock: DrawableResource by login_switch_lock_delegate

public val Res.drawable.login_switch_phone: DrawableResource by login_switch_phone_delegate

public val Res.drawable.login_tab: DrawableResource by login_tab_delegate

public val Res.drawable.login_tab1: DrawableResource by login_tab1_delegate

public val Res.drawable.medal_real_name_verified: DrawableResource by medal_real_name_verified_delegate

public val Res.drawable.medal_recommender: DrawableResource by medal_recommender_delegate

public val Res.drawable.medal_shopping_agent: DrawableResource by medal_shopping_agent_delegate

public val Res.drawable.membership_benefit_clock: DrawableResource by membership_benefit_clock_delegate

public val Res.drawable.membership_benefit_gift: DrawableResource by membership_benefit_gift_delegate

public val Res.drawable.membership_benefit_settings: DrawableResource by membership_benefit_settings_delegate

public val Res.drawable.membership_benefit_truck: DrawableResource by membership_benefit_truck_delegate

public val Res.drawable.membership_benefit_users: DrawableResource by membership_benefit_users_delegate

public val Res.drawable.merchant_id_back: DrawableResource by merchant_id_back_delegate

public val Res.drawable.merchant_id_front: DrawableResource by merchant_id_front_delegate

public val Res.drawable.merchant_store_approval: DrawableResource by merchant_store_approval_delegate

public val Res.drawable.merchant_store_crown: DrawableResource by merchant_store_crown_delegate

public val Res.drawable.merchant_store_message: DrawableResource by merchant_store_message_delegate

public val Res.drawable.merchant_store_refund: DrawableResource by merchant_store_refund_delegate

public val Res.drawable.message_promo_flash_sale: DrawableResource by message_promo_flash_sale_delegate

public val Res.drawable.message_promo_member_day: DrawableResource by message_promo_member_day_delegate

public val Res.drawable.message_promo_new_user: DrawableResource by message_promo_new_user_delegate

public val Res.drawable.message_promo_points: DrawableResource by message_promo_points_delegate

public val Res.drawable.metal_gold: DrawableResource by metal_gold_delegate

public val Res.drawable.metal_icon_ag: DrawableResource by metal_icon_ag_delegate

public val Res.drawable.metal_icon_au: DrawableResource by metal_icon_au_delegate

public val Res.drawable.metal_icon_pt: DrawableResource by metal_icon_pt_delegate

public val Res.drawable.metal_platinum: DrawableResource by metal_platinum_delegate

public val Res.drawable.metal_silver: DrawableResource by metal_silver_delegate

public val Res.drawable.mock_message_comment_avatar_1: DrawableResource by mock_message_comment_avatar_1_delegate

public val Res.drawable.mock_message_comment_avatar_2: DrawableResource by mock_message_comment_avatar_2_delegate

public val Res.drawable.mock_message_comment_avatar_3: DrawableResource by mock_message_comment_avatar_3_delegate

public val Res.drawable.mock_message_comment_avatar_4: DrawableResource by mock_message_comment_avatar_4_delegate

public val Res.drawable.mock_message_comment_cover_1: DrawableResource by mock_message_comment_cover_1_delegate

public val Res.drawable.mock_message_comment_cover_2: DrawableResource by mock_message_comment_cover_2_delegate

public val Res.drawable.mock_message_comment_cover_3: DrawableResource by mock_message_comment_cover_3_delegate

public val Res.drawable.mock_message_comment_cover_4: DrawableResource by mock_message_comment_cover_4_delegate

/**
 * The property name, the delegate name and the collector's key all spell the same word. A typo in
 * any one of them breaks only that route to the image and leaves the others working.
 */
public val Res.drawable.mock_message_follow_avatar_1: DrawableResource by mock_message_follow_avatar_1_delegate

/**
 * Fills the caller's map with all hundred entries from this set, keyed by the bare name without
 * the "drawable:" prefix; for example, "login_bg" maps to the resource whose id is
 * "drawable:login_bg". Each value is read through its extension property, so one call forces every
 * lazy delegate in the file to build its resource. The marker annotation makes callers opt in, and
 * internal limits calls to this module.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable3Resources(map: MutableMap<String, DrawableResource>) {
  // If no code has read Res.drawable.home_empty_heng yet, this line is the first access and runs
  // its lazy block. Otherwise it returns the cached instance.
  map.put("home_empty_heng", Res.drawable.home_empty_heng)
  map.put("home_join_cart", Res.drawable.home_join_cart)
  map.put("home_search", Res.drawable.home_search)
  // The key carries the trailing digit, exactly matching the property name and the id suffix for
  // this entry.
  map.put("home_search1", Res.drawable.home_search1)
  map.put("home_shiwu", Res.drawable.home_shiwu)
  map.put("home_slider", Res.drawable.home_slider)
  map.put("home_tips", Res.drawable.home_tips)
  map.put("home_upload", Res.drawable.home_upload)
  map.put("icon_menu", Res.drawable.icon_menu)
  map.put("image_zu", Res.drawable.image_zu)
  map.put("jianpan", Res.drawable.jianpan)
  map.put("jintiao", Res.drawable.jintiao)
  map.put("join_card_purchasing", Res.drawable.join_card_purchasing)
  map.put("join_card_recommend", Res.drawable.join_card_recommend)
  map.put("join_card_settle", Res.drawable.join_card_settle)
  map.put("join_creator_new", Res.drawable.join_creator_new)
  map.put("join_merchant_new", Res.drawable.join_merchant_new)
  map.put("join_recommender_new", Res.drawable.join_recommender_new)
  // The key has no file extension even though the file is a .jpg. Lookups by name never need to
  // know the image format.
  map.put("launch_splash", Res.drawable.launch_splash)
  map.put("live_announce_bg", Res.drawable.live_announce_bg)
  map.put("live_cart_icon", Res.drawable.live_cart_icon)
  map.put("live_close_icon", Res.drawable.live_close_icon)
  map.put("live_default_avatar", Res.drawable.live_default_avatar)
  map.put("live_detail_cart", Res.drawable.live_detail_cart)
  map.put("live_detail_guarantee", Res.drawable.live_detail_guarantee)
  map.put("live_detail_quality", Res.drawable.live_detail_quality)
  map.put("live_detail_service", Res.drawable.live_detail_service)
  map.put("live_detail_shipping", Res.drawable.live_detail_shipping)
  map.put("live_detail_spec", Res.drawable.live_detail_spec)
  map.put("live_emoji_icon", Res.drawable.live_emoji_icon)
  map.put("live_featured_bg", Res.drawable.live_featured_bg)
  map.put("live_featured_close", Res.drawable.live_featured_close)
  map.put("live_featured_explaining", Res.drawable.live_featured_explaining)
  map.put("live_featured_img_frame", Res.drawable.live_featured_img_frame)
  map.put("live_featured_price_btn", Res.drawable.live_featured_price_btn)
  map.put("live_follow_btn", Res.drawable.live_follow_btn)
  map.put("live_gold_price_bg", Res.drawable.live_gold_price_bg)
  map.put("live_input_bg", Res.drawable.live_input_bg)
  // The ten frames go in as ten separate keys. The map holds them individually rather than as a
  // list, so a caller that wants them in sequence must build the keys itself.
  map.put("live_like_01", Res.drawable.live_like_01)
  map.put("live_like_02", Res.drawable.live_like_02)
  map.put("live_like_03", Res.drawable.live_like_03)
  map.put("live_like_04", Res.drawable.live_like_04)
  map.put("live_like_05", Res.drawable.live_like_05)
  map.put("live_like_06", Res.drawable.live_like_06)
  map.put("live_like_07", Res.drawable.live_like_07)
  map.put("live_like_08", Res.drawable.live_like_08)
  map.put("live_like_09", Res.drawable.live_like_09)
  map.put("live_like_10", Res.drawable.live_like_10)
  map.put("live_like_icon", Res.drawable.live_like_icon)
  map.put("live_nickname_bg", Res.drawable.live_nickname_bg)
  map.put("live_online_icon", Res.drawable.live_online_icon)
  map.put("live_room_avatar_frame", Res.drawable.live_room_avatar_frame)
  map.put("live_room_v2_bag", Res.drawable.live_room_v2_bag)
  map.put("live_room_v2_emoji", Res.drawable.live_room_v2_emoji)
  map.put("live_room_v2_like", Res.drawable.live_room_v2_like)
  map.put("live_room_v2_share", Res.drawable.live_room_v2_share)
  map.put("live_share_close", Res.drawable.live_share_close)
  map.put("live_share_icon", Res.drawable.live_share_icon)
  map.put("live_share_link", Res.drawable.live_share_link)
  map.put("live_share_panel_bg", Res.drawable.live_share_panel_bg)
  map.put("live_share_wechat", Res.drawable.live_share_wechat)
  map.put("live_watch_icon", Res.drawable.live_watch_icon)
  map.put("login_bg", Res.drawable.login_bg)
  map.put("login_switch_lock", Res.drawable.login_switch_lock)
  map.put("login_switch_phone", Res.drawable.login_switch_phone)
  map.put("login_tab", Res.drawable.login_tab)
  map.put("login_tab1", Res.drawable.login_tab1)
  map.put("medal_real_name_verified", Res.drawable.medal_real_name_verified)
  map.put("medal_recommender", Res.drawable.medal_recommender)
  map.put("medal_shopping_agent", Res.drawable.medal_shopping_agent)
  map.put("membership_benefit_clock", Res.drawable.membership_benefit_clock)
  map.put("membership_benefit_gift", Res.drawable.membership_benefit_gift)
  map.put("membership_benefit_settings", Res.drawable.membership_benefit_settings)
  map.put("membership_benefit_truck", Res.drawable.membership_benefit_truck)
  map.put("membership_benefit_users", Res.drawable.membership_benefit_users)
  map.put("merchant_id_back", Res.drawable.merchant_id_back)
  map.put("merchant_id_front", Res.drawable.merchant_id_front)
  map.put("merchant_store_approval", Res.drawable.merchant_store_approval)
  map.put("merchant_store_crown", Res.drawable.merchant_store_crown)
  map.put("merchant_store_message", Res.drawable.merchant_store_message)
  map.put("merchant_store_refund", Res.drawable.merchant_store_refund)
  map.put("message_promo_flash_sale", Res.drawable.message_promo_flash_sale)
  map.put("message_promo_member_day", Res.drawable.message_promo_member_day)
  map.put("message_promo_new_user", Res.drawable.message_promo_new_user)
  map.put("message_promo_points", Res.drawable.message_promo_points)
  map.put("metal_gold", Res.drawable.metal_gold)
  map.put("metal_icon_ag", Res.drawable.metal_icon_ag)
  map.put("metal_icon_au", Res.drawable.metal_icon_au)
  map.put("metal_icon_pt", Res.drawable.metal_icon_pt)
  map.put("metal_platinum", Res.drawable.metal_platinum)
  map.put("metal_silver", Res.drawable.metal_silver)
  map.put("mock_message_comment_avatar_1", Res.drawable.mock_message_comment_avatar_1)
  map.put("mock_message_comment_avatar_2", Res.drawable.mock_message_comment_avatar_2)
  map.put("mock_message_comment_avatar_3", Res.drawable.mock_message_comment_avatar_3)
  map.put("mock_message_comment_avatar_4", Res.drawable.mock_message_comment_avatar_4)
  map.put("mock_message_comment_cover_1", Res.drawable.mock_message_comment_cover_1)
  map.put("mock_message_comment_cover_2", Res.drawable.mock_message_comment_cover_2)
  map.put("mock_message_comment_cover_3", Res.drawable.mock_message_comment_cover_3)
  map.put("mock_message_comment_cover_4", Res.drawable.mock_message_comment_cover_4)
  // MutableMap.put replaces any earlier value under the same key and returns the old one, which is
  // discarded here. If other code writes a key this function also writes, whichever write runs
  // last wins. In that case the map grows by fewer than a hundred entries.
  map.put("mock_message_follow_avatar_1", Res.drawable.mock_message_follow_avatar_1)
}
