/*
 * Helpers for the home screen: a click modifier without ripple, plus small wrappers that read or
 * write Compose State holders passed in by the caller. No state lives here; each write goes to the
 * given holder, so Compose recomposes whatever reads it.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garderex.userapp.domain.model.HomeMerchant
import kotlinx.coroutines.Job

/** 门店列表项点击 */
private fun onMerchantSelected(onSelect: (Long) -> Unit, m: HomeMerchant) =
    onSelect(m.id)

/** 重量显示格式化：整数去小数点，否则去掉末尾多余的 0 */
fun formatWeight(w: Double): String = if (w == w.toLong().toDouble()) "${w.toLong()}" else "$w".trimEnd('0').trimEnd('.')

/** 无水波纹的 clickable；interactionSource 通过 remember 在重组间保留 */
@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    // indication = null removes the visual press feedback, while the remembered source keeps one
    // interaction object across recompositions.
    return this.clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}

fun homeStateOf(state: androidx.compose.runtime.State<HomeState>): HomeState = state.value

private fun assignJob(holder: MutableState<Job?>, job: Job?) {
    // Only the reference is replaced; a job held before is not cancelled here, and passing null
    // clears the holder.
    holder.value = job
}

private fun readHomeFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

fun setBannerImages(
    state: MutableState<Pair<List<String>, Int>>,
    value: Pair<List<String>, Int>
) {
    // List and Int are replaced together in one write, so readers never see one updated without
    // the other.
    state.value = value
}

fun setBannerPreview(state: MutableState<BannerWebPreview?>, value: BannerWebPreview?) {
    state.value = value
}

private fun readBannerFlagOne(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun readBannerFlagTwo(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

/**
 * One slot if a banner is present, four fixed slots, then two more for the gold bar panel; for
 * example, banner and no panel gives 1+4+0=5, and both give 7.
 */
fun homeServiceItemIndex(hasBanner: Boolean, hasGoldBarPanel: Boolean): Int =
    (if (hasBanner) 1 else 0) + 4 + if (hasGoldBarPanel) 2 else 0
