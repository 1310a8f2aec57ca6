/*
 * Declares a fixed set of image resources for shared code and exposes each one in two ways: as a
 * typed extension property on Res.drawable and as a name-keyed entry in a map filled by
 * _collectCommonMainDrawable4Resources. Every entry follows the same path. A private lazy value
 * builds a DrawableResource from an id of the form "drawable:<name>" and one ResourceItem whose
 * path is MD plus "drawable/<name>.<ext>". The public property's getter returns that value, and
 * the collector copies it into the caller's map under "<name>". Entries share only the MD prefix,
 * and no call order is needed, since each value is built on its own first read.
 */
package userapp.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix placed by string templates in front of every path below. The closing slash is what keeps
 * it from running into "drawable/more.png"; dropping it would turn every path into
 * "...resourcesdrawable/...". As a private const it can only be changed here, and one edit moves
 * all 100 paths at once.
 */
private const val MD: String = "composeResources/userapp.shared.generated.resources/"

/**
 * Each private backing value pairs with a public Res.drawable property of the same name minus the
 * trailing "by": mock_message_follow_avatar_2by backs Res.drawable.mock_message_follow_avatar_2.
 * The lazy delegate runs its block once, on first read, and hands back that same DrawableResource
 * afterwards. Kotlin's default lazy mode is synchronized, so two threads reading at the same
 * moment still build only one object.
 */
private val mock_message_follow_avatar_2by: DrawableResource by lazy {
  // The id after "drawable:", the file name stem and the collector's map key must stay identical;
  // here all three are "mock_message_follow_avatar_2". The qualifier set is empty, so this single
  // item is the only variant and is used whatever the locale, theme or density. The full path
  // works out to
  // "composeResources/userapp.shared.generated.resources/drawable/mock_message_follow_avatar_2.png".
  // Building the object only stores this path; no file is opened here.
  DrawableResource("drawable:mock_message_follow_avatar_2", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_message_follow_avatar_2.png", -1, -1),
    ))
}

/**
 * Each numbered entry is a separate resource with its own file and its own lazy value. The number
 * is part of the name, not an index, so no code here can step from avatar_3 to avatar_4. Code that
 * wants the nth image must list the names itself or look them up as strings in the collected map.
 */
private val mock_message_follow_avatar_3by: DrawableResource by lazy {
  DrawableResource("drawable:mock_message_follow_avatar_3", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_message_follow_avatar_3.png", -1, -1),
    ))
}

private val mock_message_follow_avatar_4by: DrawableResource by lazy {
  DrawableResource("drawable:mock_message_follow_avatar_4", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_message_follow_avatar_4.png", -1, -1),
    ))
}

private val mock_message_follow_avatar_5by: DrawableResource by lazy {
  DrawableResource("drawable:mock_message_follow_avatar_5", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_message_follow_avatar_5.png", -1, -1),
    ))
}

/**
 * Nothing ties mock_message_like_avatar_1 to mock_message_like_cover_1 apart from the matching
 * digit in their names. Each is built, exposed and registered on its own, and reading one never
 * forces the other's lazy block.
 */
private val mock_message_like_avatar_1by: DrawableResource by lazy {
  DrawableResource("drawable:mock_message_like_avatar_1", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_message_like_avatar_1.png", -1, -1),
    ))
}

private val mock_message_like_avatar_2by: DrawableResource by lazy {
  DrawableResource("drawable:mock_message_like_avatar_2", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_message_like_avatar_2.png", -1, -1),
    ))
}

private val mock_message_like_avatar_3by: DrawableResource by lazy {
  DrawableResource("drawable:mock_message_like_avatar_3", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_message_like_avatar_3.png", -1, -1),
    ))
}

private val mock_message_like_avatar_4by: DrawableResource by lazy {
  DrawableResource("drawable:mock_message_like_avatar_4", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_message_like_avatar_4.png", -1, -1),
    ))
}

private val mock_message_like_avatar_5by: DrawableResource by lazy {
  DrawableResource("drawable:mock_message_like_avatar_5", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_message_like_avatar_5.png", -1, -1),
    ))
}

/**
 * The five like_cover entries repeat the avatar pattern with "cover" in the stem. A typo in just
 * one of the three copies of the name (id, path, key) would leave that entry inconsistent while
 * the others still match, because nothing compares them.
 */
private val mock_message_like_cover_1by: DrawableResource by lazy {
  DrawableResource("drawable:mock_message_like_cover_1", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_message_like_cover_1.png", -1, -1),
    ))
}

private val mock_message_like_cover_2by: DrawableResource by lazy {
  DrawableResource("drawable:mock_message_like_cover_2", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_message_like_cover_2.png", -1, -1),
    ))
}

private val mock_message_like_cover_3by: DrawableResource by lazy {
  DrawableResource("drawable:mock_message_like_cover_3", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_message_like_cover_3.png", -1, -1),
    ))
}

private val mock_message_like_cover_4by: DrawableResource by lazy {
  DrawableResource("drawable:mock_message_like_cover_4", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_message_like_cover_4.png", -1, -1),
    ))
}

private val mock_message_like_cover_5by: DrawableResource by lazy {
  DrawableResource("drawable:mock_message_like_cover_5", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_message_like_cover_5.png", -1, -1),
    ))
}

/**
 * The review avatars run 1 to 4 and are counted separately from the follow and like groups. Adding
 * a fifth means a new backing value, a new property and a new put line, all spelled
 * mock_product_review_avatar_5.
 */
private val mock_product_review_avatar_1by: DrawableResource by lazy {
  DrawableResource("drawable:mock_product_review_avatar_1", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_product_review_avatar_1.png", -1, -1),
    ))
}

private val mock_product_review_avatar_2by: DrawableResource by lazy {
  DrawableResource("drawable:mock_product_review_avatar_2", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_product_review_avatar_2.png", -1, -1),
    ))
}

private val mock_product_review_avatar_3by: DrawableResource by lazy {
  DrawableResource("drawable:mock_product_review_avatar_3", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_product_review_avatar_3.png", -1, -1),
    ))
}

private val mock_product_review_avatar_4by: DrawableResource by lazy {
  DrawableResource("drawable:mock_product_review_avatar_4", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_product_review_avatar_4.png", -1, -1),
    ))
}

/**
 * This entry has no number, so its backing name ends in "bowlby". The suffix is always the literal
 * "by" added to the full resource name, which is worth knowing when searching the text for a
 * backing value.
 */
private val mock_product_review_bowlby: DrawableResource by lazy {
  DrawableResource("drawable:mock_product_review_bowl", setOf(
      ResourceItem(setOf(), "${MD}drawable/mock_product_review_bowl.png", -1, -1),
    ))
}

/**
 * This is the shortest name in the set: id "drawable:more", key "more", path ending
 * "drawable/more.png", backing value moreby. If a second entry were ever given the key "more", the
 * collector's later put would silently replace the earlier one in the caller's map.
 */
private val moreby: DrawableResource by lazy {
  DrawableResource("drawable:more", setOf(
      ResourceItem(setOf(), "${MD}drawable/more.png", -1, -1),
    ))
}

/**
 * The ms_ entries from here through ms_yijieshu keep the same shape. Their names are copied
 * verbatim into id, path, key and property. Renaming one file therefore means changing all four
 * places together, or the property and the map lookup would point at a path that no longer exists.
 */
private val ms_attr_iconby: DrawableResource by lazy {
  DrawableResource("drawable:ms_attr_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_attr_icon.png", -1, -1),
    ))
}

private val ms_bgby: DrawableResource by lazy {
  DrawableResource("drawable:ms_bg", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_bg.png", -1, -1),
    ))
}

private val ms_class_iconby: DrawableResource by lazy {
  DrawableResource("drawable:ms_class_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_class_icon.png", -1, -1),
    ))
}

private val ms_closeby: DrawableResource by lazy {
  DrawableResource("drawable:ms_close", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_close.png", -1, -1),
    ))
}

private val ms_detail_iconby: DrawableResource by lazy {
  DrawableResource("drawable:ms_detail_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_detail_icon.png", -1, -1),
    ))
}

private val ms_detail_timebarby: DrawableResource by lazy {
  DrawableResource("drawable:ms_detail_timebar", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_detail_timebar.png", -1, -1),
    ))
}

/**
 * Long names are not normalised in any way: no case folding and no separator changes. The file on
 * disk must be spelled exactly "ms_fengqiangzhong.png", which matters on case-sensitive file
 * systems.
 */
private val ms_fengqiangzhongby: DrawableResource by lazy {
  DrawableResource("drawable:ms_fengqiangzhong", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_fengqiangzhong.png", -1, -1),
    ))
}

private val ms_finishby: DrawableResource by lazy {
  DrawableResource("drawable:ms_finish", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_finish.png", -1, -1),
    ))
}

private val ms_goby: DrawableResource by lazy {
  DrawableResource("drawable:ms_go", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_go.png", -1, -1),
    ))
}

private val ms_home_goby: DrawableResource by lazy {
  DrawableResource("drawable:ms_home_go", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_home_go.png", -1, -1),
    ))
}

/**
 * ms_jijiangkaishi sits between ms_home_go and ms_laba purely by text order. Its position in the
 * file has no effect on lookup, because properties are reached by name and the map by key.
 */
private val ms_jijiangkaishiby: DrawableResource by lazy {
  DrawableResource("drawable:ms_jijiangkaishi", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_jijiangkaishi.png", -1, -1),
    ))
}

/**
 * The backing name ms_lababy is just ms_laba followed by the fixed "by" suffix. Read it as ms_laba
 * + by when tracing from Res.drawable.ms_laba.
 */
private val ms_lababy: DrawableResource by lazy {
  DrawableResource("drawable:ms_laba", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_laba.png", -1, -1),
    ))
}

private val ms_miaoby: DrawableResource by lazy {
  DrawableResource("drawable:ms_miao", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_miao.png", -1, -1),
    ))
}

private val ms_new_bgby: DrawableResource by lazy {
  DrawableResource("drawable:ms_new_bg", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_new_bg.png", -1, -1),
    ))
}

private val ms_order_iconby: DrawableResource by lazy {
  DrawableResource("drawable:ms_order_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_order_icon.png", -1, -1),
    ))
}

/**
 * ms_qiang and ms_qiang1, below, are two independent entries with separate files, ms_qiang.png and
 * ms_qiang1.png. The trailing 1 belongs to the name, and no logic derives one from the other.
 */
private val ms_qiangby: DrawableResource by lazy {
  DrawableResource("drawable:ms_qiang", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_qiang.png", -1, -1),
    ))
}

private val ms_qiang1by: DrawableResource by lazy {
  DrawableResource("drawable:ms_qiang1", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_qiang1.png", -1, -1),
    ))
}

private val ms_selectby: DrawableResource by lazy {
  DrawableResource("drawable:ms_select", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_select.png", -1, -1),
    ))
}

/**
 * ms_select and ms_select_active are likewise independent resources. Which one is shown is decided
 * wherever the properties are read, not here; each has its own lazy value.
 */
private val ms_select_activeby: DrawableResource by lazy {
  DrawableResource("drawable:ms_select_active", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_select_active.png", -1, -1),
    ))
}

private val ms_svipby: DrawableResource by lazy {
  DrawableResource("drawable:ms_svip", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_svip.png", -1, -1),
    ))
}

private val ms_tab_activeby: DrawableResource by lazy {
  DrawableResource("drawable:ms_tab_active", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_tab_active.png", -1, -1),
    ))
}

private val ms_tipsby: DrawableResource by lazy {
  DrawableResource("drawable:ms_tips", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_tips.png", -1, -1),
    ))
}

/**
 * ms_yijieshu is the last ms_ entry. Because '_' sorts before 'g', every ms_ name comes before
 * msg_audit in text order, and that order is kept both here and in the collector.
 */
private val ms_yijieshuby: DrawableResource by lazy {
  DrawableResource("drawable:ms_yijieshu", setOf(
      ResourceItem(setOf(), "${MD}drawable/ms_yijieshu.png", -1, -1),
    ))
}

/**
 * The msg_ names differ from the ms_ names by one letter. The collector's map matches whole keys
 * exactly, so "msg_like" and "ms_miao" never interfere, and a key with a missing letter simply
 * finds no entry.
 */
private val msg_auditby: DrawableResource by lazy {
  DrawableResource("drawable:msg_audit", setOf(
      ResourceItem(setOf(), "${MD}drawable/msg_audit.png", -1, -1),
    ))
}

private val msg_commentby: DrawableResource by lazy {
  DrawableResource("drawable:msg_comment", setOf(
      ResourceItem(setOf(), "${MD}drawable/msg_comment.png", -1, -1),
    ))
}

private val msg_followby: DrawableResource by lazy {
  DrawableResource("drawable:msg_follow", setOf(
      ResourceItem(setOf(), "${MD}drawable/msg_follow.png", -1, -1),
    ))
}

private val msg_groupby: DrawableResource by lazy {
  DrawableResource("drawable:msg_group", setOf(
      ResourceItem(setOf(), "${MD}drawable/msg_group.png", -1, -1),
    ))
}

private val msg_likeby: DrawableResource by lazy {
  DrawableResource("drawable:msg_like", setOf(
      ResourceItem(setOf(), "${MD}drawable/msg_like.png", -1, -1),
    ))
}

private val msg_serviceby: DrawableResource by lazy {
  DrawableResource("drawable:msg_service", setOf(
      ResourceItem(setOf(), "${MD}drawable/msg_service.png", -1, -1),
    ))
}

/**
 * my_avatar_frame begins the my_ entries. Like every item here it has exactly one variant. A
 * density- or theme-specific version would need another ResourceItem with non-empty qualifiers in
 * this same set, not a second DrawableResource with the same id.
 */
private val my_avatar_frameby: DrawableResource by lazy {
  DrawableResource("drawable:my_avatar_frame", setOf(
      ResourceItem(setOf(), "${MD}drawable/my_avatar_frame.png", -1, -1),
    ))
}

/**
 * Each lazy block captures only string constants, so it cannot fail at construction time. A wrong
 * path is not noticed here; it only shows up later, when the image bytes are actually read.
 */
private val my_beibiby: DrawableResource by lazy {
  DrawableResource("drawable:my_beibi", setOf(
      ResourceItem(setOf(), "${MD}drawable/my_beibi.png", -1, -1),
    ))
}

private val my_new_bgby: DrawableResource by lazy {
  DrawableResource("drawable:my_new_bg", setOf(
      ResourceItem(setOf(), "${MD}drawable/my_new_bg.png", -1, -1),
    ))
}

private val my_plusby: DrawableResource by lazy {
  DrawableResource("drawable:my_plus", setOf(
      ResourceItem(setOf(), "${MD}drawable/my_plus.png", -1, -1),
    ))
}

private val my_rankingby: DrawableResource by lazy {
  DrawableResource("drawable:my_ranking", setOf(
      ResourceItem(setOf(), "${MD}drawable/my_ranking.png", -1, -1),
    ))
}

private val my_realnameby: DrawableResource by lazy {
  DrawableResource("drawable:my_realname", setOf(
      ResourceItem(setOf(), "${MD}drawable/my_realname.png", -1, -1),
    ))
}

private val my_settingby: DrawableResource by lazy {
  DrawableResource("drawable:my_setting", setOf(
      ResourceItem(setOf(), "${MD}drawable/my_setting.png", -1, -1),
    ))
}

private val my_sliderby: DrawableResource by lazy {
  DrawableResource("drawable:my_slider", setOf(
      ResourceItem(setOf(), "${MD}drawable/my_slider.png", -1, -1),
    ))
}

/**
 * The four my_tool_ entries share a prefix but no code. Leaving out any one of the backing value,
 * property or put line makes a name reachable one way but not the other: by property but absent
 * from the map, or the reverse if the put refers to a property that was never declared.
 */
private val my_tool_cartby: DrawableResource by lazy {
  DrawableResource("drawable:my_tool_cart", setOf(
      ResourceItem(setOf(), "${MD}drawable/my_tool_cart.png", -1, -1),
    ))
}

private val my_tool_customerby: DrawableResource by lazy {
  DrawableResource("drawable:my_tool_customer", setOf(
      ResourceItem(setOf(), "${MD}drawable/my_tool_customer.png", -1, -1),
    ))
}

private val my_tool_joinby: DrawableResource by lazy {
  DrawableResource("drawable:my_tool_join", setOf(
      ResourceItem(setOf(), "${MD}drawable/my_tool_join.png", -1, -1),
    ))
}

private val my_tool_orderby: DrawableResource by lazy {
  DrawableResource("drawable:my_tool_order", setOf(
      ResourceItem(setOf(), "${MD}drawable/my_tool_order.png", -1, -1),
    ))
}

private val my_walletby: DrawableResource by lazy {
  DrawableResource("drawable:my_wallet", setOf(
      ResourceItem(setOf(), "${MD}drawable/my_wallet.png", -1, -1),
    ))
}

/**
 * nav_cart has no tie to my_tool_cart: two ids, two files and two map keys that happen to share
 * the word "cart".
 */
private val nav_cartby: DrawableResource by lazy {
  DrawableResource("drawable:nav_cart", setOf(
      ResourceItem(setOf(), "${MD}drawable/nav_cart.png", -1, -1),
    ))
}

private val online_pay_iconby: DrawableResource by lazy {
  DrawableResource("drawable:online_pay_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/online_pay_icon.png", -1, -1),
    ))
}

/**
 * The suffixes ag, au and pt are kept exactly as written. These are three distinct files, each
 * with its own id and key, and no table maps a suffix to anything.
 */
private val order_material_icon_agby: DrawableResource by lazy {
  DrawableResource("drawable:order_material_icon_ag", setOf(
      ResourceItem(setOf(), "${MD}drawable/order_material_icon_ag.png", -1, -1),
    ))
}

private val order_material_icon_auby: DrawableResource by lazy {
  DrawableResource("drawable:order_material_icon_au", setOf(
      ResourceItem(setOf(), "${MD}drawable/order_material_icon_au.png", -1, -1),
    ))
}

private val order_material_icon_ptby: DrawableResource by lazy {
  DrawableResource("drawable:order_material_icon_pt", setOf(
      ResourceItem(setOf(), "${MD}drawable/order_material_icon_pt.png", -1, -1),
    ))
}

/**
 * The six pay_pop_ entries are built independently. Reading Res.drawable.pay_pop_bg constructs
 * only that one object and leaves the other five unbuilt until their own first read, or until the
 * collector runs.
 */
private val pay_pop_backspaceby: DrawableResource by lazy {
  DrawableResource("drawable:pay_pop_backspace", setOf(
      ResourceItem(setOf(), "${MD}drawable/pay_pop_backspace.png", -1, -1),
    ))
}

private val pay_pop_bgby: DrawableResource by lazy {
  DrawableResource("drawable:pay_pop_bg", setOf(
      ResourceItem(setOf(), "${MD}drawable/pay_pop_bg.png", -1, -1),
    ))
}

private val pay_pop_collapseby: DrawableResource by lazy {
  DrawableResource("drawable:pay_pop_collapse", setOf(
      ResourceItem(setOf(), "${MD}drawable/pay_pop_collapse.png", -1, -1),
    ))
}

/**
 * pay_pop_eye_hide and pay_pop_eye_show are a pair by name only. Swapping between them is a matter
 * of which property the caller reads; each call returns its own cached object.
 */
private val pay_pop_eye_hideby: DrawableResource by lazy {
  DrawableResource("drawable:pay_pop_eye_hide", setOf(
      ResourceItem(setOf(), "${MD}drawable/pay_pop_eye_hide.png", -1, -1),
    ))
}

private val pay_pop_eye_showby: DrawableResource by lazy {
  DrawableResource("drawable:pay_pop_eye_show", setOf(
      ResourceItem(setOf(), "${MD}drawable/pay_pop_eye_show.png", -1, -1),
    ))
}

private val pay_pop_pwdby: DrawableResource by lazy {
  DrawableResource("drawable:pay_pop_pwd", setOf(
      ResourceItem(setOf(), "${MD}drawable/pay_pop_pwd.png", -1, -1),
    ))
}

/**
 * pickup_sf is one complete name, and pickup_sf_air, pickup_sf_collect and pickup_sf_land are
 * separate entries that extend it. None of them is derived from or falls back to pickup_sf.
 */
private val pickup_sfby: DrawableResource by lazy {
  DrawableResource("drawable:pickup_sf", setOf(
      ResourceItem(setOf(), "${MD}drawable/pickup_sf.png", -1, -1),
    ))
}

private val pickup_sf_airby: DrawableResource by lazy {
  DrawableResource("drawable:pickup_sf_air", setOf(
      ResourceItem(setOf(), "${MD}drawable/pickup_sf_air.png", -1, -1),
    ))
}

private val pickup_sf_collectby: DrawableResource by lazy {
  DrawableResource("drawable:pickup_sf_collect", setOf(
      ResourceItem(setOf(), "${MD}drawable/pickup_sf_collect.png", -1, -1),
    ))
}

private val pickup_sf_landby: DrawableResource by lazy {
  DrawableResource("drawable:pickup_sf_land", setOf(
      ResourceItem(setOf(), "${MD}drawable/pickup_sf_land.png", -1, -1),
    ))
}

private val profile_chevron_left_vectorby: DrawableResource by lazy {
  // Unlike the .png entries above, this path ends in .xml while the id still reads "drawable:".
  // Compose's painterResource chooses a decoder from the path's extension and reads an .xml file
  // as a vector image rather than a bitmap. The "_vector" in the name has no effect on that
  // choice.
  DrawableResource("drawable:profile_chevron_left_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/profile_chevron_left_vector.xml", -1, -1),
    ))
}

private val profile_editby: DrawableResource by lazy {
  DrawableResource("drawable:profile_edit", setOf(
      ResourceItem(setOf(), "${MD}drawable/profile_edit.png", -1, -1),
    ))
}

private val profile_more_horizontal_vectorby: DrawableResource by lazy {
  DrawableResource("drawable:profile_more_horizontal_vector", setOf(
      ResourceItem(setOf(), "${MD}drawable/profile_more_horizontal_vector.xml", -1, -1),
    ))
}

/**
 * The three publish_ entries also point at .xml files. Changing an extension here without renaming
 * the file on disk would leave the path pointing at nothing, and this would only surface when the
 * image is loaded.
 */
private val publish_article_outlineby: DrawableResource by lazy {
  DrawableResource("drawable:publish_article_outline", setOf(
      ResourceItem(setOf(), "${MD}drawable/publish_article_outline.xml", -1, -1),
    ))
}

private val publish_close_outlineby: DrawableResource by lazy {
  DrawableResource("drawable:publish_close_outline", setOf(
      ResourceItem(setOf(), "${MD}drawable/publish_close_outline.xml", -1, -1),
    ))
}

private val publish_video_outlineby: DrawableResource by lazy {
  DrawableResource("drawable:publish_video_outline", setOf(
      ResourceItem(setOf(), "${MD}drawable/publish_video_outline.xml", -1, -1),
    ))
}

/**
 * The qs_ icon names are used as written; their two-letter middles are not interpreted anywhere in
 * this code. Each resolves to "drawable/qs_<xx>_icon.png" under MD.
 */
private val qs_jg_iconby: DrawableResource by lazy {
  DrawableResource("drawable:qs_jg_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/qs_jg_icon.png", -1, -1),
    ))
}

private val qs_jj_iconby: DrawableResource by lazy {
  DrawableResource("drawable:qs_jj_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/qs_jj_icon.png", -1, -1),
    ))
}

private val qs_kj_iconby: DrawableResource by lazy {
  DrawableResource("drawable:qs_kj_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/qs_kj_icon.png", -1, -1),
    ))
}

private val qs_mc_iconby: DrawableResource by lazy {
  DrawableResource("drawable:qs_mc_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/qs_mc_icon.png", -1, -1),
    ))
}

/**
 * qs_menu_bg breaks the qs_<xx>_icon pattern but is handled identically. The naming pattern
 * carries no meaning for lookup.
 */
private val qs_menu_bgby: DrawableResource by lazy {
  DrawableResource("drawable:qs_menu_bg", setOf(
      ResourceItem(setOf(), "${MD}drawable/qs_menu_bg.png", -1, -1),
    ))
}

private val qs_tl_iconby: DrawableResource by lazy {
  DrawableResource("drawable:qs_tl_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/qs_tl_icon.png", -1, -1),
    ))
}

private val qs_zl_iconby: DrawableResource by lazy {
  DrawableResource("drawable:qs_zl_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/qs_zl_icon.png", -1, -1),
    ))
}

private val rank_crown_bgby: DrawableResource by lazy {
  DrawableResource("drawable:rank_crown_bg", setOf(
      ResourceItem(setOf(), "${MD}drawable/rank_crown_bg.png", -1, -1),
    ))
}

private val rank_titleby: DrawableResource by lazy {
  DrawableResource("drawable:rank_title", setOf(
      ResourceItem(setOf(), "${MD}drawable/rank_title.png", -1, -1),
    ))
}

/**
 * rank_top1 to rank_top3 use digits, while ranking_badge_first and its neighbours spell the
 * position out in words. Because "rank_" sorts before "ranking" ('_' before 'i'), all rank_
 * entries come first.
 */
private val rank_top1by: DrawableResource by lazy {
  DrawableResource("drawable:rank_top1", setOf(
      ResourceItem(setOf(), "${MD}drawable/rank_top1.png", -1, -1),
    ))
}

private val rank_top2by: DrawableResource by lazy {
  DrawableResource("drawable:rank_top2", setOf(
      ResourceItem(setOf(), "${MD}drawable/rank_top2.png", -1, -1),
    ))
}

private val rank_top3by: DrawableResource by lazy {
  DrawableResource("drawable:rank_top3", setOf(
      ResourceItem(setOf(), "${MD}drawable/rank_top3.png", -1, -1),
    ))
}

private val ranking_badge_firstby: DrawableResource by lazy {
  DrawableResource("drawable:ranking_badge_first", setOf(
      ResourceItem(setOf(), "${MD}drawable/ranking_badge_first.png", -1, -1),
    ))
}

private val ranking_badge_secondby: DrawableResource by lazy {
  DrawableResource("drawable:ranking_badge_second", setOf(
      ResourceItem(setOf(), "${MD}drawable/ranking_badge_second.png", -1, -1),
    ))
}

private val ranking_badge_thirdby: DrawableResource by lazy {
  DrawableResource("drawable:ranking_badge_third", setOf(
      ResourceItem(setOf(), "${MD}drawable/ranking_badge_third.png", -1, -1),
    ))
}

private val ranking_honor_titleby: DrawableResource by lazy {
  DrawableResource("drawable:ranking_honor_title", setOf(
      ResourceItem(setOf(), "${MD}drawable/ranking_honor_title.png", -1, -1),
    ))
}

/**
 * recommend_bg is the last backing value, making 100 in all: one every six lines from
 * mock_message_follow_avatar_2by to here.
 */
private val recommend_bgby: DrawableResource by lazy {
  DrawableResource("drawable:recommend_bg", setOf(
      ResourceItem(setOf(), "${MD}drawable/recommend_bg.png", -1, -1),
    ))
}

/**
 * Each public property is an extension on Res.drawable with only a getter, so it holds no storage
 * of its own. Every read returns the shared lazy value, and two reads of
 * Res.drawable.mock_message_follow_avatar_2 give back the very same object.
 */
public val Res.drawable.mock_message_follow_avatar_2: DrawableResource
  get() = mock_message_follow_avatar_2by

public val Res.drawable.mock_message_follow_avatar_3: DrawableResource
  get() = mock_message_follow_avatar_3by

public val Res.drawable.mock_message_follow_avatar_4: DrawableResource
  get() = mock_message_follow_avatar_4by

public val Res.drawable.mock_message_follow_avatar_5: DrawableResource
  get() = mock_message_follow_avatar_5by

public val Res.drawable.mock_message_like_avatar_1: DrawableResource
  get() = mock_message_like_avatar_1by

public val Res.drawable.mock_message_like_avatar_2: DrawableResource
  get() = mock_message_like_avatar_2by

public val Res.drawable.mock_message_like_avatar_3: DrawableResource
  get() = mock_message_like_avatar_3by

public val Res.drawable.mock_message_like_avatar_4: DrawableResource
  get() = mock_message_like_avatar_4by

public val Res.drawable.mock_message_like_avatar_5: DrawableResource
  get() = mock_message_like_avatar_5by

public val Res.drawable.mock_message_like_cover_1: DrawableResource
  get() = mock_message_like_cover_1by

public val Res.drawable.mock_message_like_cover_2: DrawableResource
  get() = mock_message_like_cover_2by

public val Res.drawable.mock_message_like_cover_3: DrawableResource
  get() = mock_message_like_cover_3by

public val Res.drawable.mock_message_like_cover_4: DrawableResource
  get() = mock_message_like_cover_4by

public val Res.drawable.mock_message_like_cover_5: DrawableResource
  get() = mock_message_like_cover_5by

public val Res.drawable.mock_product_review_avatar_1: DrawableResource
  get() = mock_product_review_avatar_1by

public val Res.drawable.mock_product_review_avatar_2: DrawableResource
  get() = mock_product_review_avatar_2by

public val Res.drawable.mock_product_review_avatar_3: DrawableResource
  get() = mock_product_review_avatar_3by

public val Res.drawable.mock_product_review_avatar_4: DrawableResource
  get() = mock_product_review_avatar_4by

/**
 * The public name drops the "by" suffix: mock_product_review_bowlby here becomes
 * mock_product_review_bowl. This is the form callers and the collector use.
 */
public val Res.drawable.mock_product_review_bowl: DrawableResource
  get() = mock_product_review_bowlby

/**
 * Res.drawable.more returns moreby. A mistyped property name fails at compile time, unlike a
 * mistyped string key in the collected map.
 */
public val Res.drawable.more: DrawableResource
  get() = moreby

public val Res.drawable.ms_attr_icon: DrawableResource
  get() = ms_attr_iconby

public val Res.drawable.ms_bg: DrawableResource
  get() = ms_bgby

public val Res.drawable.ms_class_icon: DrawableResource
  get() = ms_class_iconby

public val Res.drawable.ms_close: DrawableResource
  get() = ms_closeby

public val Res.drawable.ms_detail_icon: DrawableResource
  get() = ms_detail_iconby

public val Res.drawable.ms_detail_timebar: DrawableResource
  get() = ms_detail_timebarby

public val Res.drawable.ms_fengqiangzhong: DrawableResource
  get() = ms_fengqiangzhongby

public val Res.drawable.ms_finish: DrawableResource
  get() = ms_finishby

public val Res.drawable.ms_go: DrawableResource
  get() = ms_goby

public val Res.drawable.ms_home_go: DrawableResource
  get() = ms_home_goby

public val Res.drawable.ms_jijiangkaishi: DrawableResource
  get() = ms_jijiangkaishiby

public val Res.drawable.ms_laba: DrawableResource
  get() = ms_lababy

public val Res.drawable.ms_miao: DrawableResource
  get() = ms_miaoby

public val Res.drawable.ms_new_bg: DrawableResource
  get() = ms_new_bgby

public val Res.drawable.ms_order_icon: DrawableResource
  get() = ms_order_iconby

public val Res.drawable.ms_qiang: DrawableResource
  get() = ms_qiangby

/**
 * ms_qiang1 gets its own getter, so the digit is part of the property's name and not a parameter.
 */
public val Res.drawable.ms_qiang1: DrawableResource
  get() = ms_qiang1by

public val Res.drawable.ms_select: DrawableResource
  get() = ms_selectby

public val Res.drawable.ms_select_active: DrawableResource
  get() = ms_select_activeby

public val Res.drawable.ms_svip: DrawableResource
  get() = ms_svipby

public val Res.drawable.ms_tab_active: DrawableResource
  get() = ms_tab_activeby

public val Res.drawable.ms_tips: DrawableResource
  get() = ms_tipsby

public val Res.drawable.ms_yijieshu: DrawableResource
  get() = ms_yijieshuby

public val Res.drawable.msg_audit: DrawableResource
  get() = msg_auditby

public val Res.drawable.msg_comment: DrawableResource
  get() = msg_commentby

public val Res.drawable.msg_follow: DrawableResource
  get() = msg_followby

public val Res.drawable.msg_group: DrawableResource
  get() = msg_groupby

public val Res.drawable.msg_like: DrawableResource
  get() = msg_likeby

public val Res.drawable.msg_service: DrawableResource
  get() = msg_serviceby

public val Res.drawable.my_avatar_frame: DrawableResource
  get() = my_avatar_frameby

public val Res.drawable.my_beibi: DrawableResource
  get() = my_beibiby

public val Res.drawable.my_new_bg: DrawableResource
  get() = my_new_bgby

public val Res.drawable.my_plus: DrawableResource
  get() = my_plusby

public val Res.drawable.my_ranking: DrawableResource
  get() = my_rankingby

public val Res.drawable.my_realname: DrawableResource
  get() = my_realnameby

public val Res.drawable.my_setting: DrawableResource
  get() = my_settingby

public val Res.drawable.my_slider: DrawableResource
  get() = my_sliderby

public val Res.drawable.my_tool_cart: DrawableResource
  get() = my_tool_cartby

public val Res.drawable.my_tool_customer: DrawableResource
  get() = my_tool_customerby

public val Res.drawable.my_tool_join: DrawableResource
  get() = my_tool_joinby

public val Res.drawable.my_tool_order: DrawableResource
  get() = my_tool_orderby

public val Res.drawable.my_wallet: DrawableResource
  get() = my_walletby

public val Res.drawable.nav_cart: DrawableResource
  get() = nav_cartby

public val Res.drawable.online_pay_icon: DrawableResource
  get() = online_pay_iconby

public val Res.drawable.order_material_icon_ag: DrawableResource
  get() = order_material_icon_agby

public val Res.drawable.order_material_icon_au: DrawableResource
  get() = order_material_icon_auby

public val Res.drawable.order_material_icon_pt: DrawableResource
  get() = order_material_icon_ptby

public val Res.drawable.pay_pop_backspace: DrawableResource
  get() = pay_pop_backspaceby

public val Res.drawable.pay_pop_bg: DrawableResource
  get() = pay_pop_bgby

public val Res.drawable.pay_pop_collapse: DrawableResource
  get() = pay_pop_collapseby

public val Res.drawable.pay_pop_eye_hide: DrawableResource
  get() = pay_pop_eye_hideby

public val Res.drawable.pay_pop_eye_show: DrawableResource
  get() = pay_pop_eye_showby

public val Res.drawable.pay_pop_pwd: DrawableResource
  get() = pay_pop_pwdby

public val Res.drawable.pickup_sf: DrawableResource
  get() = pickup_sfby

public val Res.drawable.pickup_sf_air: DrawableResource
  get() = pickup_sf_airby

public val Res.drawable.pickup_sf_collect: DrawableResource
  get() = pickup_sf_collectby

public val Res.drawable.pickup_sf_land: DrawableResource
  get() = pickup_sf_landby

/**
 * The property name keeps "_vector" verbatim. Callers read it like any .png entry, and the .xml
 * path inside the backing value is what makes it load as a vector.
 */
public val Res.drawable.profile_chevron_left_vector: DrawableResource
  get() = profile_chevron_left_vectorby

public val Res.drawable.profile_edit: DrawableResource
  get() = profile_editby

public val Res.drawable.profile_more_horizontal_vector: DrawableResource
  get() = profile_more_horizontal_vectorby

public val Res.drawable.publish_article_outline: DrawableResource
  get() = publish_article_outlineby

public val Res.drawable.publish_close_outline: DrawableResource
  get() = publish_close_outlineby

public val Res.drawable.publish_video_outline: DrawableResource
  get() = publish_video_outlineby

public val Res.drawable.qs_jg_icon: DrawableResource
  get() = qs_jg_iconby

public val Res.drawable.qs_jj_icon: DrawableResource
  get() = qs_jj_iconby

public val Res.drawable.qs_kj_icon: DrawableResource
  get() = qs_kj_iconby

public val Res.drawable.qs_mc_icon: DrawableResource
  get() = qs_mc_iconby

public val Res.drawable.qs_menu_bg: DrawableResource
  get() = qs_menu_bgby

public val Res.drawable.qs_tl_icon: DrawableResource
  get() = qs_tl_iconby

public val Res.drawable.qs_zl_icon: DrawableResource
  get() = qs_zl_iconby

public val Res.drawable.rank_crown_bg: DrawableResource
  get() = rank_crown_bgby

public val Res.drawable.rank_title: DrawableResource
  get() = rank_titleby

public val Res.drawable.rank_top1: DrawableResource
  get() = rank_top1by

public val Res.drawable.rank_top2: DrawableResource
  get() = rank_top2by

public val Res.drawable.rank_top3: DrawableResource
  get() = rank_top3by

public val Res.drawable.ranking_badge_first: DrawableResource
  get() = ranking_badge_firstby

public val Res.drawable.ranking_badge_second: DrawableResource
  get() = ranking_badge_secondby

public val Res.drawable.ranking_badge_third: DrawableResource
  get() = ranking_badge_thirdby

public val Res.drawable.ranking_honor_title: DrawableResource
  get() = ranking_honor_titleby

/**
 * This is the last property. Each property and its backing value must be added or removed
 * together, or the getter refers to a value that does not exist.
 */
public val Res.drawable.recommend_bg: DrawableResource
  get() = recommend_bgby

@InternalResourceApi
internal fun _collectCommonMainDrawable4Resources(map: MutableMap<String, DrawableResource>) {
  // Keys are separate string literals, not read from each resource's id, so the two must be kept
  // in step by hand. Here "mock_message_follow_avatar_2" equals the id
  // "drawable:mock_message_follow_avatar_2" with its 9-character "drawable:" prefix removed. The
  // value put returns is ignored.
  map.put("mock_message_follow_avatar_2", Res.drawable.mock_message_follow_avatar_2)
  map.put("mock_message_follow_avatar_3", Res.drawable.mock_message_follow_avatar_3)
  map.put("mock_message_follow_avatar_4", Res.drawable.mock_message_follow_avatar_4)
  map.put("mock_message_follow_avatar_5", Res.drawable.mock_message_follow_avatar_5)
  map.put("mock_message_like_avatar_1", Res.drawable.mock_message_like_avatar_1)
  map.put("mock_message_like_avatar_2", Res.drawable.mock_message_like_avatar_2)
  map.put("mock_message_like_avatar_3", Res.drawable.mock_message_like_avatar_3)
  map.put("mock_message_like_avatar_4", Res.drawable.mock_message_like_avatar_4)
  map.put("mock_message_like_avatar_5", Res.drawable.mock_message_like_avatar_5)
  map.put("mock_message_like_cover_1", Res.drawable.mock_message_like_cover_1)
  map.put("mock_message_like_cover_2", Res.drawable.mock_message_like_cover_2)
  map.put("mock_message_like_cover_3", Res.drawable.mock_message_like_cover_3)
  map.put("mock_message_like_cover_4", Res.drawable.mock_message_like_cover_4)
  map.put("mock_message_like_cover_5", Res.drawable.mock_message_like_cover_5)
  map.put("mock_product_review_avatar_1", Res.drawable.mock_product_review_avatar_1)
  map.put("mock_product_review_avatar_2", Res.drawable.mock_product_review_avatar_2)
  map.put("mock_product_review_avatar_3", Res.drawable.mock_product_review_avatar_3)
  map.put("mock_product_review_avatar_4", Res.drawable.mock_product_review_avatar_4)
  map.put("mock_product_review_bowl", Res.drawable.mock_product_review_bowl)
  // The key "more" goes in exactly as the id suffix. Any lookup in the filled map must use this
  // exact lower-case string, or it finds no entry.
  map.put("more", Res.drawable.more)
  map.put("ms_attr_icon", Res.drawable.ms_attr_icon)
  map.put("ms_bg", Res.drawable.ms_bg)
  map.put("ms_class_icon", Res.drawable.ms_class_icon)
  map.put("ms_close", Res.drawable.ms_close)
  map.put("ms_detail_icon", Res.drawable.ms_detail_icon)
  map.put("ms_detail_timebar", Res.drawable.ms_detail_timebar)
  map.put("ms_fengqiangzhong", Res.drawable.ms_fengqiangzhong)
  map.put("ms_finish", Res.drawable.ms_finish)
  map.put("ms_go", Res.drawable.ms_go)
  map.put("ms_home_go", Res.drawable.ms_home_go)
  map.put("ms_jijiangkaishi", Res.drawable.ms_jijiangkaishi)
  map.put("ms_laba", Res.drawable.ms_laba)
  map.put("ms_miao", Res.drawable.ms_miao)
  map.put("ms_new_bg", Res.drawable.ms_new_bg)
  map.put("ms_order_icon", Res.drawable.ms_order_icon)
  map.put("ms_qiang", Res.drawable.ms_qiang)
  map.put("ms_qiang1", Res.drawable.ms_qiang1)
  map.put("ms_select", Res.drawable.ms_select)
  map.put("ms_select_active", Res.drawable.ms_select_active)
  map.put("ms_svip", Res.drawable.ms_svip)
  map.put("ms_tab_active", Res.drawable.ms_tab_active)
  map.put("ms_tips", Res.drawable.ms_tips)
  map.put("ms_yijieshu", Res.drawable.ms_yijieshu)
  map.put("msg_audit", Res.drawable.msg_audit)
  map.put("msg_comment", Res.drawable.msg_comment)
  map.put("msg_follow", Res.drawable.msg_follow)
  map.put("msg_group", Res.drawable.msg_group)
  map.put("msg_like", Res.drawable.msg_like)
  map.put("msg_service", Res.drawable.msg_service)
  map.put("my_avatar_frame", Res.drawable.my_avatar_frame)
  map.put("my_beibi", Res.drawable.my_beibi)
  map.put("my_new_bg", Res.drawable.my_new_bg)
  map.put("my_plus", Res.drawable.my_plus)
  map.put("my_ranking", Res.drawable.my_ranking)
  map.put("my_realname", Res.drawable.my_realname)
  map.put("my_setting", Res.drawable.my_setting)
  map.put("my_slider", Res.drawable.my_slider)
  map.put("my_tool_cart", Res.drawable.my_tool_cart)
  map.put("my_tool_customer", Res.drawable.my_tool_customer)
  map.put("my_tool_join", Res.drawable.my_tool_join)
  map.put("my_tool_order", Res.drawable.my_tool_order)
  map.put("my_wallet", Res.drawable.my_wallet)
  map.put("nav_cart", Res.drawable.nav_cart)
  map.put("online_pay_icon", Res.drawable.online_pay_icon)
  map.put("order_material_icon_ag", Res.drawable.order_material_icon_ag)
  map.put("order_material_icon_au", Res.drawable.order_material_icon_au)
  map.put("order_material_icon_pt", Res.drawable.order_material_icon_pt)
  map.put("pay_pop_backspace", Res.drawable.pay_pop_backspace)
  map.put("pay_pop_bg", Res.drawable.pay_pop_bg)
  map.put("pay_pop_collapse", Res.drawable.pay_pop_collapse)
  map.put("pay_pop_eye_hide", Res.drawable.pay_pop_eye_hide)
  map.put("pay_pop_eye_show", Res.drawable.pay_pop_eye_show)
  map.put("pay_pop_pwd", Res.drawable.pay_pop_pwd)
  map.put("pickup_sf", Res.drawable.pickup_sf)
  map.put("pickup_sf_air", Res.drawable.pickup_sf_air)
  map.put("pickup_sf_collect", Res.drawable.pickup_sf_collect)
  map.put("pickup_sf_land", Res.drawable.pickup_sf_land)
  // The .xml-backed entries are registered exactly like the .png ones. The map holds
  // DrawableResource objects only and records nothing about file type.
  map.put("profile_chevron_left_vector", Res.drawable.profile_chevron_left_vector)
  map.put("profile_edit", Res.drawable.profile_edit)
  map.put("profile_more_horizontal_vector", Res.drawable.profile_more_horizontal_vector)
  map.put("publish_article_outline", Res.drawable.publish_article_outline)
  map.put("publish_close_outline", Res.drawable.publish_close_outline)
  map.put("publish_video_outline", Res.drawable.publish_video_outline)
  map.put("qs_jg_icon", Res.drawable.qs_jg_icon)
  map.put("qs_jj_icon", Res.drawable.qs_jj_icon)
  map.put("qs_kj_icon", Res.drawable.qs_kj_icon)
  map.put("qs_mc_icon", Res.drawable.qs_mc_icon)
  map.put("qs_menu_bg", Res.drawable.qs_menu_bg)
  map.put("qs_tl_icon", Res.drawable.qs_tl_icon)
  map.put("qs_zl_icon", Res.drawable.qs_zl_icon)
  map.put("rank_crown_bg", Res.drawable.rank_crown_bg)
  map.put("rank_title", Res.drawable.rank_title)
  map.put("rank_top1", Res.drawable.rank_top1)
  map.put("rank_top2", Res.drawable.rank_top2)
  map.put("rank_top3", Res.drawable.rank_top3)
  map.put("ranking_badge_first", Res.drawable.ranking_badge_first)
  map.put("ranking_badge_second", Res.drawable.ranking_badge_second)
  map.put("ranking_badge_third", Res.drawable.ranking_badge_third)
  map.put("ranking_honor_title", Res.drawable.ranking_honor_title)
  // This is the final put, the 100th. A new resource sorted after recommend_bg would go after this
  // line, and every call to the collector would then also build that new object's lazy value.
  map.put("recommend_bg", Res.drawable.recommend_bg)
}
