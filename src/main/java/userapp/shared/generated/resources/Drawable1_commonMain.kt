/*
 * Maps a fixed list of drawable names to DrawableResource values, and defines each value as a
 * lazily built extension property on Res.drawable. The collect function is the entry point. Each
 * put reads one property, which builds its DrawableResource on the first read and returns the
 * cached instance after that. Every resource has the id "drawable:" followed by its name, and
 * exactly one ResourceItem whose path is MD, then "drawable/", then the name with .xml or .png.
 * The map key, the property name and the id suffix are the same string in every entry, so a lookup
 * by name through the map and a direct property read reach the same resource.
 */
package userapp.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

// Root directory of the packaged compose resources
private const val MD: String = "composeResources/userapp.shared.generated.resources/"

/**
 * Fills the caller's map with 100 name-to-resource pairs and returns nothing, so the map is the
 * only output and the caller decides when it is filled. Map.put replaces any earlier value for a
 * key. Calling this twice therefore still leaves one entry per key, each pointing at the same
 * cached instance. Every put reads a property, so one call builds all 100 DrawableResource
 * objects, and nothing in this function opens a file. The annotation makes callers opt in to the
 * library's internal resource API before they can call this.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable1Resources(map: MutableMap<String, DrawableResource>) {
  // Keys are put in ascending order of the full key, compared character by character, so a map
  // that keeps insertion order lists them that way; the five beimall keys come first. A new entry
  // belongs where its key sorts, and it needs a Res.drawable property with the same name or this
  // line will not compile.
  map.put("figma_beimall_file_vector", Res.drawable.figma_beimall_file_vector)
  // future_line is the only beimall entry whose file is a .png rather than an .xml; the map stores
  // the resource either way and never looks at the format.
  map.put("figma_beimall_future_line", Res.drawable.figma_beimall_future_line)
  map.put("figma_beimall_gift_vector", Res.drawable.figma_beimall_gift_vector)
  map.put("figma_beimall_headset_vector", Res.drawable.figma_beimall_headset_vector)
  map.put("figma_beimall_star_vector", Res.drawable.figma_beimall_star_vector)
  // The cart pair follows the beimall keys because, after the shared prefix, 'c' sorts after 'b';
  // back comes before check because 'a' sorts before 'h' at the second letter.
  map.put("figma_cart_back_vector", Res.drawable.figma_cart_back_vector)
  map.put("figma_cart_check_vector", Res.drawable.figma_cart_check_vector)
  // chat_menu falls between the cart and coupon keys because "ch" sorts after "ca" and before
  // "co".
  map.put("figma_chat_menu_vector", Res.drawable.figma_chat_menu_vector)
  map.put("figma_coupon_back_vector", Res.drawable.figma_coupon_back_vector)
  // customer_hero points at a .png and has no _vector suffix; the suffix is only text inside the
  // key, and nothing in this file parses it.
  map.put("figma_customer_hero", Res.drawable.figma_customer_hero)
  // Thirteen drawer keys run from here through the warning key; abacus comes before auto_sell
  // because "ab" sorts before "au".
  map.put("figma_drawer_abacus_vector", Res.drawable.figma_drawer_abacus_vector)
  map.put("figma_drawer_auto_sell_vector", Res.drawable.figma_drawer_auto_sell_vector)
  map.put("figma_drawer_cart_vector", Res.drawable.figma_drawer_cart_vector)
  map.put("figma_drawer_coupon_vector", Res.drawable.figma_drawer_coupon_vector)
  map.put("figma_drawer_customer_vector", Res.drawable.figma_drawer_customer_vector)
  map.put("figma_drawer_extract_vector", Res.drawable.figma_drawer_extract_vector)
  map.put("figma_drawer_membership_vector", Res.drawable.figma_drawer_membership_vector)
  map.put("figma_drawer_order_vector", Res.drawable.figma_drawer_order_vector)
  map.put("figma_drawer_settings_vector", Res.drawable.figma_drawer_settings_vector)
  // stock_records comes before store_gold because the two segments first differ at their fourth
  // letter, 'c' against 'r'.
  map.put("figma_drawer_stock_records_vector", Res.drawable.figma_drawer_stock_records_vector)
  map.put("figma_drawer_store_gold_vector", Res.drawable.figma_drawer_store_gold_vector)
  map.put("figma_drawer_wallet_vector", Res.drawable.figma_drawer_wallet_vector)
  map.put("figma_drawer_warning_vector", Res.drawable.figma_drawer_warning_vector)
  // empty_orders and following_back are one-key groups; they follow the drawer block on their
  // first letters, 'e' and then 'f'.
  map.put("figma_empty_orders_vector", Res.drawable.figma_empty_orders_vector)
  map.put("figma_following_back_vector", Res.drawable.figma_following_back_vector)
  // The three group keys follow following_back on 'g'; camera, chat_plus and users are then
  // ordered by their next segment.
  map.put("figma_group_camera_vector", Res.drawable.figma_group_camera_vector)
  map.put("figma_group_chat_plus_vector", Res.drawable.figma_group_chat_plus_vector)
  map.put("figma_group_users_vector", Res.drawable.figma_group_users_vector)
  // The five home_brand keys point at .png files and are ordered as text, not as numbers: a key
  // numbered 10 would sort between 1 and 2, because '1' followed by '0' sorts before '2'.
  map.put("figma_home_brand_1", Res.drawable.figma_home_brand_1)
  map.put("figma_home_brand_2", Res.drawable.figma_home_brand_2)
  map.put("figma_home_brand_3", Res.drawable.figma_home_brand_3)
  map.put("figma_home_brand_4", Res.drawable.figma_home_brand_4)
  map.put("figma_home_brand_5", Res.drawable.figma_home_brand_5)
  // home_cart follows home_brand_5 because, after "home_", the 'c' of cart sorts after the 'b' of
  // brand.
  map.put("figma_home_cart_vector", Res.drawable.figma_home_cart_vector)
  map.put("figma_home_info_vector", Res.drawable.figma_home_info_vector)
  map.put("figma_home_search_vector", Res.drawable.figma_home_search_vector)
  // The 'i' of image_source puts these two keys after every home key; camera precedes gallery on
  // 'c' against 'g'.
  map.put("figma_image_source_camera_vector", Res.drawable.figma_image_source_camera_vector)
  map.put("figma_image_source_gallery_vector", Res.drawable.figma_image_source_gallery_vector)
  // Eleven join keys run from arrow through users, and all of them point at .xml vectors.
  map.put("figma_join_arrow_vector", Res.drawable.figma_join_arrow_vector)
  map.put("figma_join_back_vector", Res.drawable.figma_join_back_vector)
  map.put("figma_join_check_vector", Res.drawable.figma_join_check_vector)
  map.put("figma_join_code_vector", Res.drawable.figma_join_code_vector)
  map.put("figma_join_crown_vector", Res.drawable.figma_join_crown_vector)
  map.put("figma_join_handshake_vector", Res.drawable.figma_join_handshake_vector)
  map.put("figma_join_layers_vector", Res.drawable.figma_join_layers_vector)
  map.put("figma_join_message_vector", Res.drawable.figma_join_message_vector)
  map.put("figma_join_phone_vector", Res.drawable.figma_join_phone_vector)
  map.put("figma_join_shield_vector", Res.drawable.figma_join_shield_vector)
  map.put("figma_join_users_vector", Res.drawable.figma_join_users_vector)
  // The seven login keys sort after the join keys on the first letter, 'l' after 'j'; within the
  // group, checkbox precedes eye because 'c' sorts before 'e'.
  map.put("figma_login_alipay_vector", Res.drawable.figma_login_alipay_vector)
  map.put("figma_login_back_vector", Res.drawable.figma_login_back_vector)
  map.put("figma_login_checkbox_vector", Res.drawable.figma_login_checkbox_vector)
  map.put("figma_login_eye_vector", Res.drawable.figma_login_eye_vector)
  map.put("figma_login_lock_vector", Res.drawable.figma_login_lock_vector)
  map.put("figma_login_wallet_vector", Res.drawable.figma_login_wallet_vector)
  map.put("figma_login_wechat_vector", Res.drawable.figma_login_wechat_vector)
  // logistics follows login because the fifth character is 's' against 'n'. node_active comes
  // before node_vector because, after "node_", the 'a' of active sorts before the 'v' of vector.
  map.put("figma_logistics_back_vector", Res.drawable.figma_logistics_back_vector)
  map.put("figma_logistics_node_active_vector", Res.drawable.figma_logistics_node_active_vector)
  map.put("figma_logistics_node_vector", Res.drawable.figma_logistics_node_vector)
  // Four of the six membership keys map to .png files, and only check and close map to .xml
  // vectors; the map treats both kinds the same way.
  map.put("figma_membership_alipay", Res.drawable.figma_membership_alipay)
  map.put("figma_membership_badge", Res.drawable.figma_membership_badge)
  map.put("figma_membership_card", Res.drawable.figma_membership_card)
  map.put("figma_membership_check_vector", Res.drawable.figma_membership_check_vector)
  map.put("figma_membership_close_vector", Res.drawable.figma_membership_close_vector)
  map.put("figma_membership_wechat", Res.drawable.figma_membership_wechat)
  // Ten message keys follow, from audit through truck, each pointing at its own .xml file.
  map.put("figma_message_audit_vector", Res.drawable.figma_message_audit_vector)
  map.put("figma_message_bell_vector", Res.drawable.figma_message_bell_vector)
  map.put("figma_message_comment_vector", Res.drawable.figma_message_comment_vector)
  map.put("figma_message_follow_vector", Res.drawable.figma_message_follow_vector)
  map.put("figma_message_gift_vector", Res.drawable.figma_message_gift_vector)
  map.put("figma_message_gold_vector", Res.drawable.figma_message_gold_vector)
  map.put("figma_message_group_vector", Res.drawable.figma_message_group_vector)
  map.put("figma_message_like_vector", Res.drawable.figma_message_like_vector)
  map.put("figma_message_service_vector", Res.drawable.figma_message_service_vector)
  map.put("figma_message_truck_vector", Res.drawable.figma_message_truck_vector)
  // The mine block is the largest, with twenty-one keys. auto_sell precedes award because 'u'
  // sorts before 'w' at the second letter, and the profile keys sit together because they share
  // that segment.
  map.put("figma_mine_alert_vector", Res.drawable.figma_mine_alert_vector)
  map.put("figma_mine_auto_sell_vector", Res.drawable.figma_mine_auto_sell_vector)
  map.put("figma_mine_award_vector", Res.drawable.figma_mine_award_vector)
  map.put("figma_mine_back_vector", Res.drawable.figma_mine_back_vector)
  // beimall here, and later profile_header, ranking and wallet, are the .png entries of the mine
  // block; the rest are vectors.
  map.put("figma_mine_beimall", Res.drawable.figma_mine_beimall)
  map.put("figma_mine_cart_vector", Res.drawable.figma_mine_cart_vector)
  map.put("figma_mine_crown_vector", Res.drawable.figma_mine_crown_vector)
  map.put("figma_mine_customer_vector", Res.drawable.figma_mine_customer_vector)
  map.put("figma_mine_join_vector", Res.drawable.figma_mine_join_vector)
  map.put("figma_mine_more_vector", Res.drawable.figma_mine_more_vector)
  map.put("figma_mine_order_vector", Res.drawable.figma_mine_order_vector)
  map.put("figma_mine_profile_edit_vector", Res.drawable.figma_mine_profile_edit_vector)
  map.put("figma_mine_profile_fans_vector", Res.drawable.figma_mine_profile_fans_vector)
  map.put("figma_mine_profile_header", Res.drawable.figma_mine_profile_header)
  map.put("figma_mine_profile_share_vector", Res.drawable.figma_mine_profile_share_vector)
  map.put("figma_mine_profile_store_vector", Res.drawable.figma_mine_profile_store_vector)
  map.put("figma_mine_profile_video_vector", Res.drawable.figma_mine_profile_video_vector)
  // ranking sorts after profile_video because 'r' follows 'p', and scale sorts after ranking
  // because 's' follows 'r'.
  map.put("figma_mine_ranking", Res.drawable.figma_mine_ranking)
  map.put("figma_mine_scale_vector", Res.drawable.figma_mine_scale_vector)
  map.put("figma_mine_settings_vector", Res.drawable.figma_mine_settings_vector)
  map.put("figma_mine_wallet", Res.drawable.figma_mine_wallet)
  // The four order keys close the list; agreement_check sorts first because "ag" comes before
  // "al".
  map.put("figma_order_agreement_check_vector", Res.drawable.figma_order_agreement_check_vector)
  map.put("figma_order_alipay_vector", Res.drawable.figma_order_alipay_vector)
  map.put("figma_order_back_vector", Res.drawable.figma_order_back_vector)
  // This is the last put. After it, the map holds every key listed above, plus any other keys the
  // caller had already put in it.
  map.put("figma_order_chat_vector", Res.drawable.figma_order_chat_vector)
}

/**
 * Extension properties cannot have a backing field, so the lazy delegate holds the built
 * DrawableResource. The default lazy mode is synchronized: if two threads read the property first
 * at the same moment, only one result is kept, and every later read returns that same instance.
 */
internal val Res.drawable.figma_beimall_file_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_beimall_file_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_beimall_file_vector.xml", -1, -1),
    )) }

/**
 * The path ends in .png, so the library decodes this resource as a bitmap, while the .xml paths
 * around it are loaded as vector drawables. The library chooses by the file extension, not by the
 * name.
 */
internal val Res.drawable.figma_beimall_future_line: DrawableResource by 
    lazy { DrawableResource("drawable:figma_beimall_future_line", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_beimall_future_line.png", -1, -1),
    )) }

/**
 * Worked path: MD already ends in a slash, so MD + "drawable/" + name + ".xml" gives
 * composeResources/userapp.shared.generated.resources/drawable/, then the name and .xml, with a
 * single slash at each joint.
 */
internal val Res.drawable.figma_beimall_gift_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_beimall_gift_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_beimall_gift_vector.xml", -1, -1),
    )) }

/**
 * The empty qualifier set means this item matches every environment, such as locale, theme or
 * density. With a single item there is nothing to choose between, so this file is always the one
 * used.
 */
internal val Res.drawable.figma_beimall_headset_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_beimall_headset_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_beimall_headset_vector.xml", -1, -1),
    )) }

/**
 * The two -1 arguments are the item's offset and size; with both set to -1, the library reads the
 * whole file at the path rather than a byte range inside it.
 */
internal val Res.drawable.figma_beimall_star_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_beimall_star_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_beimall_star_vector.xml", -1, -1),
    )) }

/**
 * The id is written out in full rather than built from the name, so a rename must change the
 * property, the id, the file path and the map key together.
 */
internal val Res.drawable.figma_cart_back_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_cart_back_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_cart_back_vector.xml", -1, -1),
    )) }

/**
 * Nothing is built until this property is first read, whether by the map fill or by a direct read.
 * Reading it before the fill is fine and gives the same instance that the fill later stores.
 */
internal val Res.drawable.figma_cart_check_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_cart_check_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_cart_check_vector.xml", -1, -1),
    )) }

/**
 * A second ResourceItem with qualifiers would make the choice of file depend on the environment;
 * with only this item, the choice never varies.
 */
internal val Res.drawable.figma_chat_menu_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_chat_menu_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_chat_menu_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_coupon_back_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_coupon_back_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_coupon_back_vector.xml", -1, -1),
    )) }

/**
 * In this file every .xml key ends in _vector and no .png key does, as this .png entry shows, but
 * the code never reads that suffix.
 */
internal val Res.drawable.figma_customer_hero: DrawableResource by 
    lazy { DrawableResource("drawable:figma_customer_hero", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_customer_hero.png", -1, -1),
    )) }

/**
 * The thirteen drawer properties are declared in the same order as their map entries. Declaration
 * order has no effect, because each lazy value is independent.
 */
internal val Res.drawable.figma_drawer_abacus_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_drawer_abacus_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_drawer_abacus_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_drawer_auto_sell_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_drawer_auto_sell_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_drawer_auto_sell_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_drawer_cart_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_drawer_cart_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_drawer_cart_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_drawer_coupon_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_drawer_coupon_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_drawer_coupon_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_drawer_customer_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_drawer_customer_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_drawer_customer_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_drawer_extract_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_drawer_extract_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_drawer_extract_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_drawer_membership_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_drawer_membership_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_drawer_membership_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_drawer_order_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_drawer_order_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_drawer_order_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_drawer_settings_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_drawer_settings_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_drawer_settings_vector.xml", -1, -1),
    )) }

/**
 * drawer_stock_records and drawer_store_gold share the text "drawer_sto", but map keys are
 * compared as whole strings, so the two entries stay distinct.
 */
internal val Res.drawable.figma_drawer_stock_records_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_drawer_stock_records_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_drawer_stock_records_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_drawer_store_gold_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_drawer_store_gold_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_drawer_store_gold_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_drawer_wallet_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_drawer_wallet_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_drawer_wallet_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_drawer_warning_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_drawer_warning_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_drawer_warning_vector.xml", -1, -1),
    )) }

/**
 * This property also works when read alone, without the map fill: the lazy block depends only on
 * MD, which is a compile-time constant and so is already set.
 */
internal val Res.drawable.figma_empty_orders_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_empty_orders_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_empty_orders_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_following_back_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_following_back_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_following_back_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_group_camera_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_group_camera_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_group_camera_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_group_chat_plus_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_group_chat_plus_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_group_chat_plus_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_group_users_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_group_users_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_group_users_vector.xml", -1, -1),
    )) }

/**
 * First of five numbered bitmap properties. Each has its own lazy block, so reading brand_1 does
 * not build brand_2 through brand_5.
 */
internal val Res.drawable.figma_home_brand_1: DrawableResource by 
    lazy { DrawableResource("drawable:figma_home_brand_1", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_home_brand_1.png", -1, -1),
    )) }

internal val Res.drawable.figma_home_brand_2: DrawableResource by 
    lazy { DrawableResource("drawable:figma_home_brand_2", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_home_brand_2.png", -1, -1),
    )) }

internal val Res.drawable.figma_home_brand_3: DrawableResource by 
    lazy { DrawableResource("drawable:figma_home_brand_3", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_home_brand_3.png", -1, -1),
    )) }

internal val Res.drawable.figma_home_brand_4: DrawableResource by 
    lazy { DrawableResource("drawable:figma_home_brand_4", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_home_brand_4.png", -1, -1),
    )) }

/**
 * The path is a plain string, so the file in the resource directory must match this spelling,
 * including the lower-case .png, wherever lookups are case-sensitive.
 */
internal val Res.drawable.figma_home_brand_5: DrawableResource by 
    lazy { DrawableResource("drawable:figma_home_brand_5", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_home_brand_5.png", -1, -1),
    )) }

internal val Res.drawable.figma_home_cart_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_home_cart_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_home_cart_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_home_info_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_home_info_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_home_info_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_home_search_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_home_search_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_home_search_vector.xml", -1, -1),
    )) }

/**
 * The item set has a single element; the trailing comma inside setOf is allowed by Kotlin and does
 * not add an element.
 */
internal val Res.drawable.figma_image_source_camera_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_image_source_camera_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_image_source_camera_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_image_source_gallery_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_image_source_gallery_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_image_source_gallery_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_join_arrow_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_join_arrow_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_join_arrow_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_join_back_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_join_back_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_join_back_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_join_check_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_join_check_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_join_check_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_join_code_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_join_code_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_join_code_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_join_crown_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_join_crown_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_join_crown_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_join_handshake_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_join_handshake_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_join_handshake_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_join_layers_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_join_layers_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_join_layers_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_join_message_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_join_message_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_join_message_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_join_phone_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_join_phone_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_join_phone_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_join_shield_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_join_shield_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_join_shield_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_join_users_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_join_users_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_join_users_vector.xml", -1, -1),
    )) }

/**
 * All the login properties point at .xml vectors, whereas some membership entries with the same
 * final segment point at .png files; the format is fixed per entry, not per segment.
 */
internal val Res.drawable.figma_login_alipay_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_login_alipay_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_login_alipay_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_login_back_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_login_back_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_login_back_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_login_checkbox_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_login_checkbox_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_login_checkbox_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_login_eye_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_login_eye_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_login_eye_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_login_lock_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_login_lock_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_login_lock_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_login_wallet_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_login_wallet_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_login_wallet_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_login_wechat_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_login_wechat_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_login_wechat_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_logistics_back_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_logistics_back_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_logistics_back_vector.xml", -1, -1),
    )) }

/**
 * node_active and node are separate resources with separate files; nothing here links the two, and
 * each is built on its own first read.
 */
internal val Res.drawable.figma_logistics_node_active_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_logistics_node_active_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_logistics_node_active_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_logistics_node_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_logistics_node_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_logistics_node_vector.xml", -1, -1),
    )) }

/**
 * First of three consecutive .png entries. Bitmaps and vectors share the DrawableResource type, so
 * whoever holds one does not need to know its format.
 */
internal val Res.drawable.figma_membership_alipay: DrawableResource by 
    lazy { DrawableResource("drawable:figma_membership_alipay", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_membership_alipay.png", -1, -1),
    )) }

internal val Res.drawable.figma_membership_badge: DrawableResource by 
    lazy { DrawableResource("drawable:figma_membership_badge", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_membership_badge.png", -1, -1),
    )) }

internal val Res.drawable.figma_membership_card: DrawableResource by 
    lazy { DrawableResource("drawable:figma_membership_card", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_membership_card.png", -1, -1),
    )) }

internal val Res.drawable.figma_membership_check_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_membership_check_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_membership_check_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_membership_close_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_membership_close_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_membership_close_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_membership_wechat: DrawableResource by 
    lazy { DrawableResource("drawable:figma_membership_wechat", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_membership_wechat.png", -1, -1),
    )) }

internal val Res.drawable.figma_message_audit_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_message_audit_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_message_audit_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_message_bell_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_message_bell_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_message_bell_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_message_comment_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_message_comment_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_message_comment_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_message_follow_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_message_follow_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_message_follow_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_message_gift_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_message_gift_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_message_gift_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_message_gold_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_message_gold_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_message_gold_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_message_group_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_message_group_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_message_group_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_message_like_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_message_like_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_message_like_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_message_service_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_message_service_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_message_service_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_message_truck_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_message_truck_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_message_truck_vector.xml", -1, -1),
    )) }

/**
 * First of the twenty-one mine properties. A first read only constructs a DrawableResource and one
 * ResourceItem; the lazy block does no I/O.
 */
internal val Res.drawable.figma_mine_alert_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_alert_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_alert_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_auto_sell_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_auto_sell_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_auto_sell_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_award_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_award_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_award_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_back_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_back_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_back_vector.xml", -1, -1),
    )) }

/**
 * beimall appears here as the second segment, so this key sorts under mine and not with the first
 * five keys; each group is decided by the segment after the shared prefix.
 */
internal val Res.drawable.figma_mine_beimall: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_beimall", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_beimall.png", -1, -1),
    )) }

internal val Res.drawable.figma_mine_cart_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_cart_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_cart_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_crown_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_crown_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_crown_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_customer_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_customer_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_customer_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_join_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_join_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_join_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_more_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_more_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_more_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_order_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_order_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_order_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_profile_edit_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_profile_edit_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_profile_edit_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_profile_fans_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_profile_fans_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_profile_fans_vector.xml", -1, -1),
    )) }

/**
 * A .png among the profile vectors. Mixing formats within one group needs no extra code, since
 * only the extension in the path differs.
 */
internal val Res.drawable.figma_mine_profile_header: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_profile_header", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_profile_header.png", -1, -1),
    )) }

internal val Res.drawable.figma_mine_profile_share_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_profile_share_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_profile_share_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_profile_store_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_profile_store_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_profile_store_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_profile_video_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_profile_video_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_profile_video_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_ranking: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_ranking", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_ranking.png", -1, -1),
    )) }

internal val Res.drawable.figma_mine_scale_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_scale_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_scale_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_settings_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_settings_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_settings_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_mine_wallet: DrawableResource by 
    lazy { DrawableResource("drawable:figma_mine_wallet", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_mine_wallet.png", -1, -1),
    )) }

/**
 * These last properties match the last four map entries. Map and declarations should stay
 * one-to-one: a property without a put line can be read directly but cannot be found by name
 * through the map.
 */
internal val Res.drawable.figma_order_agreement_check_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_order_agreement_check_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_order_agreement_check_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_order_alipay_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_order_alipay_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_order_alipay_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_order_back_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_order_back_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_order_back_vector.xml", -1, -1),
    )) }

internal val Res.drawable.figma_order_chat_vector: DrawableResource by 
    lazy { DrawableResource("drawable:figma_order_chat_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/figma_order_chat_vector.xml", -1, -1),
    )) }
