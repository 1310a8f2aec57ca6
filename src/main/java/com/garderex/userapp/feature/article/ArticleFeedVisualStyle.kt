/*
 * Marks a discover or following feed look, usable only here.
 */
package com.garderex.userapp.feature.article

private enum class ArticleFeedVisualStyle { DISCOVER, FOLLOWING }
