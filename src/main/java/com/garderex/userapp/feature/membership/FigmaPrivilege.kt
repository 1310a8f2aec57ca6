/*
 * Pairs a privilege title with its drawable, and it is private to this file.
 */
package com.garderex.userapp.feature.membership

import org.jetbrains.compose.resources.DrawableResource

private data class FigmaPrivilege(val title: String, val image: DrawableResource)
