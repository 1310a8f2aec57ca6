/*
 * Lists the three sections of the article discover feed.
 */
package com.garderex.userapp.feature.article

enum class ArticleDiscoverSection {
  RECOMMEND,
  LIVE,
  HOT,
}
