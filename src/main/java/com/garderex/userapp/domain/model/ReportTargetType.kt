/*
 * Enumerates the kinds of content that a report can target.
 */
package com.garderex.userapp.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class ReportTargetType { USER, ARTICLE, COMMENT, PRIVATE_MESSAGE, GROUP_MESSAGE, LIVE_COMMENT }
