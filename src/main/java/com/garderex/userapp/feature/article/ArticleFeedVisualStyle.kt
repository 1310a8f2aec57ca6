/*
 * Marks a discover or following feed look, usable only here.
 */
package com.garderex.userapp.feature.article

internal enum class ArticleFeedVisualStyle { DISCOVER, FOLLOWING }
