/*
 * An enum of the two poster actions: saving or sharing.
 */
package com.garderex.userapp.feature.share

enum class PosterAction { SAVE, SHARE }
