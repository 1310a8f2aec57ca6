/*
 * Maps each discover sort order to a fixed integer apiValue.
 */
package com.garderex.userapp.feature.article

enum class ArticleDiscoverSort(
  val apiValue: Int,
) {
  RECOMMEND(1),
  HOT(2),
}
