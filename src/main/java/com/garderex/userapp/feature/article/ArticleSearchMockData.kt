/*
 * Supplies fixed, hard-coded search results for the article feature: five users and four groups,
 * held in read-only lists. Nothing here takes a query or filters anything, so every reader gets
 * the same entries in the same order.
 */
package com.garderex.userapp.feature.article

/**
 * Being an internal object, it is visible only inside this module and has a single instance, whose
 * lists are built once on first access.
 */
internal object ArticleSearchMockData {
    /**
     * Ids run from 90001 to 90005 and avatarSeed from 1 to 5, one per user. Two entries leave
     * profession null. Flags not written out fall back to the ArticleSearchUser constructor
     * defaults.
     */
    val users: List<ArticleSearchUser> = listOf(
        ArticleSearchUser(
            id = 90001L,
            nickName = "水贝金匠-老张",
            profession = "非遗传承人",
            desc = "粉丝 12.8万 · 获赞 36.5万",
            sign = "专注古法黄金手作二十年",
            avatarSeed = 1,
            isSigned = true
        ),
        ArticleSearchUser(
            id = 90002L,
            nickName = "金价分析师-阿杰",
            profession = "金价分析",
            desc = "粉丝 8.6万 · 获赞 21.3万",
            sign = "每日分享黄金行情和选购建议",
            avatarSeed = 2,
            isHot = true
        ),
        ArticleSearchUser(
            id = 90003L,
            nickName = "小金豆手作",
            profession = null,
            desc = "粉丝 3.2万 · 获赞 9.8万",
            sign = "原创黄金饰品与手工制作",
            avatarSeed = 3
        ),
        ArticleSearchUser(
            id = 90004L,
            nickName = "古法金非遗工坊",
            profession = "非遗传承人",
            desc = "粉丝 6.9万 · 获赞 18.7万",
            sign = "传承古法黄金工艺，分享匠心作品",
            avatarSeed = 4,
            isSigned = true
        ),
        ArticleSearchUser(
            id = 90005L,
            nickName = "珠宝鉴赏家_小雨",
            profession = null,
            desc = "粉丝 2.7万 · 获赞 7.5万",
            sign = "黄金珠宝鉴赏与日常搭配",
            avatarSeed = 5
        )
    )

    /**
     * Each avatarIndices list holds four values from the same 1–5 range the users carry, in a
     * different order per group. None of the four groups is one the viewer is in.
     */
    val groups: List<ArticleSearchGroup> = listOf(
        ArticleSearchGroup(
            id = "mock-gold-craft",
            name = "古法黄金手作交流群",
            memberCount = 286,
            avatarIndices = listOf(1, 2, 3, 4),
            isInGroup = false
        ),
        ArticleSearchGroup(
            id = "mock-gold-price",
            name = "每日金价行情讨论",
            memberCount = 518,
            avatarIndices = listOf(2, 4, 5, 1),
            isInGroup = false
        ),
        ArticleSearchGroup(
            id = "mock-jewelry",
            name = "水贝珠宝同业交流群",
            memberCount = 176,
            avatarIndices = listOf(3, 5, 1, 2),
            isInGroup = false
        ),
        ArticleSearchGroup(
            id = "mock-gold-collection",
            name = "黄金收藏与鉴赏",
            memberCount = 329,
            avatarIndices = listOf(5, 3, 4, 2),
            isInGroup = false
        )
    )
}
