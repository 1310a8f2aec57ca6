/*
 * One-off mine screen outcomes; the mine panel sends none yet.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEffect

sealed interface MineEffect : UiEffect
