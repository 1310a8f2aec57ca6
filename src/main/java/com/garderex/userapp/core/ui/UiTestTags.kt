/*
 * Defines a fixed set of string identifiers for UI elements, grouped by screen or feature into
 * nested objects that hold no state and need no setup or call order. Every entry is a const val,
 * so each is a compile-time String that the Kotlin compiler copies into any code that reads it; a
 * changed value reaches callers only after they are rebuilt. Plain entries name one element.
 * Entries named PREFIX end with an underscore, so appending a key such as an id gives one string
 * per item. Values stay distinct because each string carries its group's wording, not because of
 * the object that holds it.
 */
package com.garderex.userapp.core.ui

/**
 * Entries are reached through both object names, as UiTestTags.Login.SCREEN; the outer object only
 * groups the others and declares no members of its own.
 */
object UiTestTags {
    /**
     * No entry here is a prefix, and no value is the start of another, so each string names
     * exactly one element.
     */
    object Login {
        const val SCREEN = "login_screen"
        const val ACCOUNT_TAB = "login_account_tab"
        const val SERVER_SWITCHER = "login_server_switcher"
        const val SERVER_DIALOG = "login_server_dialog"
        const val USE_CODE = "login_use_code"
        const val USE_PASSWORD = "login_use_password"
        const val PASSWORD_BACK = "login_password_back"
        const val ACCOUNT_INPUT = "login_account_input"
        const val PASSWORD_INPUT = "login_password_input"
        const val SUBMIT_BUTTON = "login_submit_button"
        const val MOBILE_TAB = "login_mobile_tab"
        const val CAPTCHA_INPUT = "login_captcha_input"
        const val INVITE_INPUT = "login_invite_input"
        const val SEND_CODE_BUTTON = "login_send_code_button"
        const val PRIVACY_ROW = "login_privacy_row"
        const val PRIVACY_CHECKBOX = "login_privacy_checkbox"
    }

    /**
     * All values begin with main_, so they cannot equal another group's tags even where constant
     * names repeat, as BOTTOM_BAR does in CustomFactory with custom_factory_bottom_bar.
     */
    object Main {
        const val SCAFFOLD = "main_scaffold"
        const val BOTTOM_BAR = "main_bottom_bar"
        const val TAB_HOME = "main_tab_home"
        const val TAB_HOT = "main_tab_hot"
        const val TAB_PUBLISH = "main_tab_publish"
        const val TAB_MESSAGE = "main_tab_message"
        const val TAB_MINE = "main_tab_mine"
        /**
         * The HOME_CHANNEL_ entries are whole strings rather than a prefix, so another channel
         * needs its own constant here instead of an appended key.
         */
        const val HOME_CHANNEL_FLASH_SALE = "main_home_channel_flash_sale"
        const val HOME_CHANNEL_SHOPPING = "main_home_channel_shopping"
        const val HOME_CHANNEL_CUSTOM = "main_home_channel_custom"
        const val HOME_CHANNEL_HOME = "main_home_channel_home"
        const val HOME_CHANNEL_LIVE = "main_home_channel_live"
        /**
         * PUBLISH_MENU, PUBLISH_ARTICLE, PUBLISH_VIDEO and PUBLISH_CLOSE all begin with
         * main_publish_, so a match on that start selects all four while an exact comparison picks
         * one.
         */
        const val PUBLISH_MENU = "main_publish_menu"
        const val PUBLISH_ARTICLE = "main_publish_article"
        const val PUBLISH_VIDEO = "main_publish_video"
        const val PUBLISH_CLOSE = "main_publish_close"
    }

    /**
     * SHEET is the shared start of the four other values, so a test on whether a tag begins with
     * image_source_sheet matches all five.
     */
    object ImageSourceSheet {
        const val SHEET = "image_source_sheet"
        const val BACKDROP = "image_source_sheet_backdrop"
        const val TAKE_PHOTO = "image_source_sheet_take_photo"
        const val CHOOSE_ALBUM = "image_source_sheet_choose_album"
        const val CANCEL = "image_source_sheet_cancel"
    }

    /**
     * Not every value here begins with message_: the chat, group settings, join, share group link,
     * create group and group approval entries use their own starts, so the object name is no
     * filter on the string.
     */
    object Message {
        const val SYSTEM_SCREEN = "message_system_screen"
        const val SYSTEM_LIST = "message_system_list"
        /**
         * SYSTEM_ROW_PREFIX plus a key forms one row tag, for example appending 7 gives
         * message_system_row_7; rows stay apart only if their keys differ.
         */
        const val SYSTEM_ROW_PREFIX = "message_system_row_"
        const val LOGISTICS_SCREEN = "message_logistics_screen"
        const val LOGISTICS_MARK_ALL_READ = "message_logistics_mark_all_read"
        const val LOGISTICS_LIST = "message_logistics_list"
        const val LOGISTICS_DETAIL_PREFIX = "message_logistics_detail_"
        const val CUSTOMER_SCREEN = "message_customer_screen"
        const val CUSTOMER_CHAT_STREAM = "message_customer_chat_stream"
        const val CUSTOMER_BUBBLE_PREFIX = "message_customer_bubble_"
        const val CUSTOMER_INPUT = "message_customer_input"
        const val CUSTOMER_SEND = "message_customer_send"
        const val LIKE_SCREEN = "message_like_screen"
        const val COMMENT_SCREEN = "message_comment_screen"
        const val FOLLOW_SCREEN = "message_follow_screen"
        const val FOLLOW_BUTTON_PREFIX = "message_follow_button_"
        /**
         * CARD_PREFIX and LIST share the message_social_ start with each other but not with the
         * like, comment and follow screen tags, which begin message_like, message_comment and
         * message_follow.
         */
        const val CARD_PREFIX = "message_social_card_"
        const val LIST = "message_social_list"
        const val CHAT_SCREEN = "chat_screen"
        const val CHAT_COMPOSER = "chat_composer"
        const val CHAT_ADD = "chat_add"
        const val CHAT_INPUT = "chat_input"
        const val CHAT_EMOJI = "chat_emoji"
        const val CHAT_MORE = "chat_more"
        const val CHAT_SEND = "chat_send"
        const val CHAT_LIST = "chat_list"
        const val CHAT_EMOJI_PANEL = "chat_emoji_panel"
        /**
         * GROUP_SETTINGS_ entries sit in two runs in this object, here and further down, but all
         * begin with group_settings_, so a search on that start finds both runs.
         */
        const val GROUP_SETTINGS_SCREEN = "group_settings_screen"
        const val GROUP_SETTINGS_HEADER = "group_settings_header"
        const val GROUP_SETTINGS_NICKNAME = "group_settings_nickname"
        const val JOIN_GROUP_SCREEN = "join_group_screen"
        const val JOIN_GROUP_AVATAR = "join_group_avatar"
        const val JOIN_GROUP_PUBLIC_PREVIEW = "join_group_public_preview"
        const val JOIN_GROUP_REASON = "join_group_reason"
        const val JOIN_GROUP_SUBMIT = "join_group_submit"
        /**
         * SHARE_GROUP_LINK_COPY is the start of SHARE_GROUP_LINK_COPY_BADGE, so only an exact
         * comparison separates the copy action from its badge.
         */
        const val SHARE_GROUP_LINK_SCREEN = "share_group_link_screen"
        const val SHARE_GROUP_LINK_QR_CARD = "share_group_link_qr_card"
        const val SHARE_GROUP_LINK_ACTION_CARD = "share_group_link_action_card"
        const val SHARE_GROUP_LINK_WECHAT = "share_group_link_wechat"
        const val SHARE_GROUP_LINK_QR = "share_group_link_qr"
        const val SHARE_GROUP_LINK_SAVE = "share_group_link_save"
        const val SHARE_GROUP_LINK_COPY = "share_group_link_copy"
        const val SHARE_GROUP_LINK_COPY_BADGE = "share_group_link_copy_badge"
        const val GROUP_SETTINGS_NAME = "group_settings_name"
        const val GROUP_SETTINGS_ANNOUNCEMENT = "group_settings_announcement"
        const val GROUP_SETTINGS_INTRODUCTION = "group_settings_introduction"
        const val GROUP_SETTINGS_MUTE = "group_settings_mute"
        const val GROUP_SETTINGS_PINNED = "group_settings_pinned"
        const val GROUP_SETTINGS_STARRED = "group_settings_starred"
        const val GROUP_SETTINGS_MEMBERS = "group_settings_members"
        const val GROUP_SETTINGS_SHARE = "group_settings_share"
        const val GROUP_SETTINGS_EXIT = "group_settings_exit"
        const val CREATE_GROUP_SCREEN = "create_group_screen"
        const val CREATE_GROUP_AVATAR = "create_group_avatar"
        const val CREATE_GROUP_NAME = "create_group_name"
        const val CREATE_GROUP_INTRODUCTION = "create_group_introduction"
        const val CREATE_GROUP_SUBMIT = "create_group_submit"
        /**
         * Appending one key to each of the four GROUP_APPROVAL_ prefixes gives four different
         * strings; with key 12 the pending, approve and reject tags are group_approval_pending_12,
         * group_approval_approve_12 and group_approval_reject_12.
         */
        const val GROUP_APPROVAL_SCREEN = "group_approval_screen"
        const val GROUP_APPROVAL_LIST = "group_approval_list"
        const val GROUP_APPROVAL_PENDING_PREFIX = "group_approval_pending_"
        const val GROUP_APPROVAL_PROCESSED_PREFIX = "group_approval_processed_"
        const val GROUP_APPROVAL_APPROVE_PREFIX = "group_approval_approve_"
        const val GROUP_APPROVAL_REJECT_PREFIX = "group_approval_reject_"
        const val AUDIT_SCREEN = "message_audit_screen"
        const val AUDIT_STATUS_PREFIX = "message_audit_status_"
        /**
         * These values begin message_gold_alert_, while the GoldAlert group uses gold_alert_, so
         * the two gold alert screens have different strings despite similar names.
         */
        const val GOLD_ALERT_SCREEN = "message_gold_alert_screen"
        const val GOLD_ALERT_LIST = "message_gold_alert_list"
        const val GOLD_ALERT_SETTINGS = "message_gold_alert_settings"
        const val GOLD_ALERT_TREND_PREFIX = "message_gold_alert_trend_"
    }

    object Profile {
        const val ADDRESS_ROW = "profile_address_row"
        const val GENDER_PICKER = "profile_gender_picker"
        /**
         * GENDER_OPTION_PREFIX plus an option key yields one tag per choice; GENDER_PICKER,
         * GENDER_CONFIRM and GENDER_ROW do not begin with profile_gender_option_, so none equals a
         * completed option tag.
         */
        const val GENDER_OPTION_PREFIX = "profile_gender_option_"
        const val GENDER_CONFIRM = "profile_gender_confirm"
        const val GENDER_ROW = "profile_gender_row"
        const val IDENTITY_VERIFICATION_ROW = "profile_identity_verification_row"
    }

    /**
     * Values start with app_share_, apart from the Live share tags that start with live_share_, so
     * the two share sheets differ by value.
     */
    object Share {
        const val SHEET = "app_share_sheet"
        const val WECHAT_FRIEND = "app_share_wechat_friend"
        const val WECHAT_MOMENTS = "app_share_wechat_moments"
        const val COPY_LINK = "app_share_copy_link"
        const val CANCEL = "app_share_cancel"
    }

    /**
     * Four prefixes take a per-address key; with key 3 they give address_card_3,
     * address_set_default_3, address_edit_3 and address_delete_3.
     */
    object Address {
        const val LIST_SCREEN = "address_list_screen"
        const val CARD_PREFIX = "address_card_"
        const val SET_DEFAULT_PREFIX = "address_set_default_"
        const val EDIT_PREFIX = "address_edit_"
        /**
         * DELETE_PREFIX is the start of DELETE_DIALOG, DELETE_CANCEL and DELETE_CONFIRM, so a key
         * of dialog, cancel or confirm would reproduce those exact values; distinct tags need keys
         * other than those words.
         */
        const val DELETE_PREFIX = "address_delete_"
        const val ADD = "address_add"
        const val FORM_SCREEN = "address_form_screen"
        const val NAME_INPUT = "address_name_input"
        const val PHONE_INPUT = "address_phone_input"
        const val REGION_ROW = "address_region_row"
        const val REGION_PICKER = "address_region_picker"
        /**
         * REGION_OPTION_PREFIX plus a region key gives one tag per option; REGION_ROW and
         * REGION_PICKER do not begin with address_region_option_.
         */
        const val REGION_OPTION_PREFIX = "address_region_option_"
        const val DETAIL_INPUT = "address_detail_input"
        const val DEFAULT_SWITCH = "address_default_switch"
        const val FORM_CARD = "address_form_card"
        const val DEFAULT_CARD = "address_default_card"
        const val END_MARKER = "address_end_marker"
        const val SAVE = "address_save"
        const val DELETE_DIALOG = "address_delete_dialog"
        const val DELETE_CANCEL = "address_delete_cancel"
        const val DELETE_CONFIRM = "address_delete_confirm"
    }

    /**
     * Every entry is one whole value; the four screen tags share only the bei_mall_ start.
     */
    object BeiMall {
        const val SCREEN = "bei_mall_screen"
        const val BALANCE_VISIBILITY = "bei_mall_balance_visibility"
        const val DETAIL_SCREEN = "bei_mall_detail_screen"
        const val ORDER_SCREEN = "bei_mall_order_screen"
        const val DEDUCTION_SCREEN = "bei_mall_deduction_screen"
    }

    object Cart {
        const val SELECT_ALL = "cart_select_all"
        const val CHECKOUT = "cart_checkout"
    }

    /**
     * Checkout.AGREEMENT differs in value from StoreGold.AGREEMENT and GoldBarPay.AGREEMENT
     * because each string embeds its own group's wording.
     */
    object Checkout {
        const val AGREEMENT = "checkout_agreement"
    }

    /**
     * CANCEL_CONFIRM here is settings_cancel_confirm, a different string from
     * Order.CANCEL_CONFIRM, order_cancel_confirm.
     */
    object Settings {
        const val ABOUT_SCREEN = "settings_about_screen"
        const val ABOUT_IMAGE = "settings_about_image"
        const val PRIVACY_SCREEN = "settings_privacy_screen"
        const val CUSTOMER_SERVICE_SCREEN = "settings_customer_service_screen"
        const val CANCEL_CONFIRM = "settings_cancel_confirm"
        const val CARD_MANAGE_SCREEN = "settings_card_manage_screen"
        /**
         * With key 2 the row, edit and delete prefixes give settings_card_row_2,
         * settings_card_edit_2 and settings_card_delete_2; CARD_EDITOR_SCREEN has editor where the
         * prefix has edit_, so a start match on CARD_EDIT_PREFIX does not catch it.
         */
        const val CARD_ROW_PREFIX = "settings_card_row_"
        const val CARD_EDIT_PREFIX = "settings_card_edit_"
        const val CARD_DELETE_PREFIX = "settings_card_delete_"
        const val CARD_ADD_FORM = "settings_card_add_form"
        const val CARD_SECURITY_TIP = "settings_card_security_tip"
        const val CARD_EDITOR_SCREEN = "settings_card_editor_screen"
        const val CARD_BANK_PICKER = "settings_card_bank_picker"
        /**
         * CARD_BANK_OPTION_PREFIX shares settings_card_bank_ with CARD_BANK_PICKER and
         * CARD_BANK_SHEET, but neither of those begins with the full option prefix.
         */
        const val CARD_BANK_OPTION_PREFIX = "settings_card_bank_option_"
        const val CARD_HOLDER_INPUT = "settings_card_holder_input"
        const val CARD_PHONE_INPUT = "settings_card_phone_input"
        const val CARD_NUMBER_INPUT = "settings_card_number_input"
        const val CARD_CODE_INPUT = "settings_card_code_input"
        const val CARD_REQUEST_CODE = "settings_card_request_code"
        const val CARD_BANK_SHEET = "settings_card_bank_sheet"
        const val CHANGE_PASSWORD_SCREEN = "settings_change_password_screen"
        const val PASSWORD_SUBMIT = "settings_password_submit"
        const val CARD_SUBMIT = "settings_card_submit"
    }

    object MyGroups {
        const val SCREEN = "my_groups_screen"
        const val CREATE_TOP = "my_groups_create_top"
        const val PRIVACY_BANNER = "my_groups_privacy_banner"
        const val CREATED_TAB = "my_groups_created_tab"
        const val JOINED_TAB = "my_groups_joined_tab"
        const val LIST = "my_groups_list"
        /**
         * Appending 9 to each of these two prefixes gives my_groups_card_9 and my_groups_chat_9.
         */
        const val CARD_PREFIX = "my_groups_card_"
        const val CHAT_PREFIX = "my_groups_chat_"
        const val CREATED_EMPTY = "my_groups_created_empty"
        const val JOINED_EMPTY = "my_groups_joined_empty"
        const val CREATE_EMPTY = "my_groups_create_empty"
        const val DISCOVER = "my_groups_discover"
    }

    /**
     * LIST is the start of SCREEN, user_fans_list_screen, so a start match on user_fans_list
     * selects both; the three prefixes begin user_fans_row_, user_fans_info_ and
     * user_fans_follow_button_ and fall outside it.
     */
    object UserFansList {
        const val SCREEN = "user_fans_list_screen"
        const val LIST = "user_fans_list"
        const val ROW_PREFIX = "user_fans_row_"
        const val USER_INFO_PREFIX = "user_fans_info_"
        const val FOLLOW_BUTTON_PREFIX = "user_fans_follow_button_"
        const val UNFOLLOW_DIALOG = "user_fans_unfollow_dialog"
    }

    /**
     * Values begin gold_alert_ and so differ from the Message group's entries beginning
     * message_gold_alert_.
     */
    object GoldAlert {
        const val SCREEN = "gold_alert_screen"
        const val SETTING_TAB = "gold_alert_setting_tab"
        const val RECORDS_TAB = "gold_alert_records_tab"
        const val RECORDS_LIST = "gold_alert_records_list"
        const val PRICE_INPUT = "gold_alert_price_input"
        const val SUBMIT = "gold_alert_submit"
    }

    /**
     * PODIUM is the start of the badge, avatar, name and value prefixes, so a start match on
     * ranking_podium also hits every completed podium tag, while TOP_1 to TOP_3 begin ranking_top_
     * and do not.
     */
    object Ranking {
        const val SCREEN = "ranking_screen"
        const val PODIUM = "ranking_podium"
        const val TOP_1 = "ranking_top_1"
        const val TOP_2 = "ranking_top_2"
        const val TOP_3 = "ranking_top_3"
        const val MY_RANKING = "ranking_my_ranking"
        const val LIST = "ranking_list"
        /**
         * ROW_PREFIX plus a key gives, for example, ranking_row_4, which never begins with
         * ranking_top_ or ranking_podium.
         */
        const val ROW_PREFIX = "ranking_row_"
        const val SHARE = "ranking_share"
        const val LOADING = "ranking_loading"
        const val ERROR = "ranking_error"
        const val EMPTY = "ranking_empty"
        /**
         * With key 1 the four podium prefixes give ranking_podium_badge_1,
         * ranking_podium_avatar_1, ranking_podium_name_1 and ranking_podium_value_1.
         */
        const val BADGE_PREFIX = "ranking_podium_badge_"
        const val AVATAR_PREFIX = "ranking_podium_avatar_"
        const val NAME_PREFIX = "ranking_podium_name_"
        const val VALUE_PREFIX = "ranking_podium_value_"
    }

    /**
     * CANCEL_CONFIRM is the start of CANCEL_CONFIRM_DIALOG, so only an exact comparison separates
     * the confirm action from its dialog.
     */
    object Order {
        const val CANCEL_DISMISS = "order_cancel_dismiss"
        const val CANCEL_CONFIRM_DIALOG = "order_cancel_confirm_dialog"
        const val CANCEL_CONFIRM = "order_cancel_confirm"
        /**
         * The two tab prefixes each take a key; with 0 they give order_type_tab_0 and
         * order_sub_tab_0.
         */
        const val TYPE_TAB_PREFIX = "order_type_tab_"
        const val SUB_TAB_PREFIX = "order_sub_tab_"
    }

    /**
     * PREVIEW is the start of PREVIEW_SCROLL, so the preview and its scroll tag are told apart
     * only by exact comparison.
     */
    object UiAdaptation {
        const val SCREEN = "ui_adaptation_screen"
        const val PREVIEW = "ui_adaptation_preview"
        const val PREVIEW_SCROLL = "ui_adaptation_preview_scroll"
    }

    object PerformanceDiagnostics {
        const val SCREEN = "performance_diagnostics_screen"
    }

    object AfterSale {
        const val APPLY_SCREEN = "after_sale_apply_screen"
        const val SUBMIT = "after_sale_submit"
        const val LIST_SCREEN = "after_sale_list_screen"
    }

    /**
     * Every value here begins store_gold_, and so do the StoreGoldReport values, as
     * store_gold_report_, so a start match on store_gold_ also reaches the report tags.
     */
    object StoreGold {
        const val SCREEN = "store_gold_screen"
        const val CONTENT = "store_gold_content"
        const val RULES_BUTTON = "store_gold_rules_button"
        const val METALS_CARD = "store_gold_metals_card"
        const val RECEIVER_CARD = "store_gold_receiver_card"
        const val SUBMIT = "store_gold_submit"
        const val FOOTER = "store_gold_footer"
        const val RULES_SHEET = "store_gold_rules_sheet"
        const val NO_LOGISTICS_TAB = "store_gold_no_logistics_tab"
        const val MAIL_TAB = "store_gold_mail_tab"
        const val NO_LOGISTICS_ORDER = "store_gold_no_logistics_order"
        const val NO_LOGISTICS_UPLOAD = "store_gold_no_logistics_upload"
        const val NO_LOGISTICS_WEIGHT = "store_gold_no_logistics_weight"
        /**
         * WEIGHT_PREFIX plus a key gives, for example, store_gold_weight_10; NO_LOGISTICS_WEIGHT
         * begins store_gold_no_ and is not matched by it.
         */
        const val WEIGHT_PREFIX = "store_gold_weight_"
        const val EXPRESS_INPUT = "store_gold_express_input"
        const val EXPRESS_SCAN = "store_gold_express_scan"
        const val NO_LOGISTICS_UPLOAD_CARD = "store_gold_no_logistics_upload_card"
        const val EXPRESS_CARD = "store_gold_express_card"
        const val MAIL_ORDERS = "store_gold_mail_orders"
        const val MAIL_UPLOAD = "store_gold_mail_upload"
        const val AGREEMENT = "store_gold_agreement"
    }

    object StoreGoldReport {
        const val SCREEN = "store_gold_report_screen"
        const val INSPECTOR = "store_gold_report_inspector"
        const val TIME = "store_gold_report_time"
        const val POSTAGE = "store_gold_report_postage"
        const val TOTAL = "store_gold_report_total"
        /**
         * IMAGE_PREFIX and CELL_PREFIX each take a key; with 0 they give store_gold_report_image_0
         * and store_gold_report_cell_0.
         */
        const val IMAGE_PREFIX = "store_gold_report_image_"
        const val CELL_PREFIX = "store_gold_report_cell_"
        const val CONFIRM = "store_gold_report_confirm"
    }

    /**
     * Both gold bar groups hold whole values only; GoldBarOrder.CANCEL is gold_bar_order_cancel,
     * distinct from any Order entry.
     */
    object GoldBarOrder {
        const val DETAIL_SCREEN = "gold_bar_order_detail_screen"
        const val CANCEL = "gold_bar_order_cancel"
        const val PAY = "gold_bar_order_pay"
        const val CONFIRM_RECEIVE = "gold_bar_order_confirm_receive"
    }

    object GoldBarPay {
        const val AGREEMENT = "gold_bar_pay_agreement"
        const val TRANSFER_ORDER_INPUT = "gold_bar_pay_transfer_order_input"
        const val SUBMIT = "gold_bar_pay_submit"
    }

    object CustomFactory {
        const val SCREEN = "custom_factory_screen"
        const val HERO = "custom_factory_hero"
        const val SUBMIT = "custom_factory_submit"
        const val CONTENT = "custom_factory_content"
        const val CATEGORIES = "custom_factory_categories"
        const val STEPS = "custom_factory_steps"
        /**
         * PRODUCT_CARD_PREFIX plus a key gives one card tag each, for example
         * custom_factory_product_card_2.
         */
        const val PRODUCT_CARD_PREFIX = "custom_factory_product_card_"
        const val BOTTOM_BAR = "custom_factory_bottom_bar"
        const val NOTICE = "custom_factory_notice"
        const val INSTRUCTIONS_SHEET = "custom_factory_instructions_sheet"
        const val INSTRUCTIONS_CONFIRM = "custom_factory_instructions_confirm"
        const val INSTRUCTIONS_CLOSE = "custom_factory_instructions_close"
        const val DETAIL_SCREEN = "custom_factory_detail_screen"
        const val DETAIL_CONTENT = "custom_factory_detail_content"
        const val IMAGE_PAGER = "custom_factory_image_pager"
        /**
         * IMAGE_PREFIX is the start of IMAGE_PAGER and IMAGE_PREVIEW, so a key of pager or preview
         * would reproduce those values, while a numeric key such as 0 gives
         * custom_factory_image_0.
         */
        const val IMAGE_PREFIX = "custom_factory_image_"
        const val IMAGE_PREVIEW = "custom_factory_image_preview"
    }

    object Live {
        const val METAL_WIDGET = "live_metal_widget"
        const val ROOM = "live_room"
        const val PRODUCT_LOADING = "live_product_loading"
        const val PRODUCT_PREVIEW = "live_product_preview"
        const val ANCHOR_PROFILE = "live_anchor_profile"
        const val FOLLOW = "live_follow"
        const val GOODS_BUTTON = "live_goods_button"
        const val EMOJI_BUTTON = "live_emoji_button"
        const val GOODS_REFRESH_RETRY = "live_goods_refresh_retry"
        const val GOODS_REFRESH_STATUS = "live_goods_refresh_status"
        const val GOODS_BADGE = "live_goods_badge"
        const val GOODS_PANEL = "live_goods_panel"
        /**
         * With key 5 the detail, cart, buy and add-cart prefixes give live_goods_detail_5,
         * live_goods_cart_5, live_goods_buy_5 and live_goods_add_cart_5.
         */
        const val GOODS_DETAIL_PREFIX = "live_goods_detail_"
        const val GOODS_CART_PREFIX = "live_goods_cart_"
        const val GOODS_BUY_PREFIX = "live_goods_buy_"
        const val GOODS_ADD_CART_PREFIX = "live_goods_add_cart_"
        /**
         * GOODS_CART equals GOODS_CART_PREFIX without its trailing underscore, so a start match on
         * live_goods_cart also hits every completed cart tag such as live_goods_cart_5.
         */
        const val GOODS_CART = "live_goods_cart"
        const val GOODS_ORDER = "live_goods_order"
        const val PRODUCT_DETAIL = "live_product_detail"
        const val EMOJI_PANEL = "live_emoji_panel"
        const val FEATURED_GOODS = "live_featured_goods"
        const val FEATURED_CLOSE = "live_featured_close"
        const val SHARE_SHEET = "live_share_sheet"
        const val SHARE_WECHAT = "live_share_wechat"
        const val SHARE_COPY = "live_share_copy"
        /**
         * The INVITE_ values begin live_share_invite_ though the constant names omit SHARE, so a
         * search for live_share_ finds them together with SHARE_SHEET, SHARE_WECHAT and
         * SHARE_COPY.
         */
        const val INVITE_COVER = "live_share_invite_cover"
        const val INVITE_DIALOG = "live_share_invite_dialog"
        const val INVITE_CLOSE = "live_share_invite_close"
        const val INVITE_OPEN = "live_share_invite_open"
    }
}
