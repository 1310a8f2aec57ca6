/*
 * Renders the body of the recharge form from a RechargeState, stacking cards for the payment
 * method, the amount and, for offline methods only, transfer details and a guide. The composable
 * keeps no state of its own: every edit, copy, voucher pick or voucher removal goes out through a
 * callback, and the screen redraws from the new state passed back in. isOnlineRecharge splits the
 * layout in two. Online methods get a selected-method card and a fee preview built from the typed
 * amount and rechargePreviewRate, then stop early. Offline methods show the receiving account with
 * a copy action, an order-number field, a single voucher upload and an optional HTML guide.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent
import com.garderex.userapp.domain.model.RechargeMethod
import kotlin.math.floor
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.bank_card_filled_wechat
import userapp.shared.generated.resources.figma_product_spec_close_vector
import userapp.shared.generated.resources.shop_copy
import userapp.shared.generated.resources.zfb_icon

/**
 * Screen-local aliases for theme colours, so the cards below share one palette and a single theme
 * token change restyles all of them.
 */
private val RechargePageBg = AppColors.background
private val RechargeGold = AppColors.actionGold
private val RechargeText = AppColors.textPrimary
private val RechargeGray = AppColors.textSecondary
private val RechargeHint = AppColors.textHint

/**
 * Emits several sibling cards with no wrapping container, so the caller's layout decides how they
 * stack and how far apart they sit. The callbacks get raw values: onAmount and onOrderNo receive
 * the unfiltered field text, and onCopy receives the exact string to place on the clipboard.
 */
@Composable
private fun RechargeFormStep(
    state: RechargeState,
    onAmount: (String) -> Unit,
    onOrderNo: (String) -> Unit,
    onPickVoucher: () -> Unit,
    onRemoveVoucher: () -> Unit,
    onCopy: (String) -> Unit,
) {
    // May be null; every account-dependent element (copy action, bank summary, account lines) is
    // guarded on it, so a missing account just hides those parts.
    val account = state.selectedAccount
    // Computed once and reused for every branch below, so one method always gets one consistent
    // layout: card heights, icon, texts, fee preview and the early return.
    val online = isOnlineRecharge(state.method)

    // The minimum card height is picked per method: 121dp for online, 163dp for bank transfer and
    // 142dp for the other offline methods.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (online) 121.dp else if (state.method == RechargeMethod.BANK_TRANSFER) 163.dp else 142.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "充值方式",
                color = RechargeText,
                style = AppTypography.body,
                fontWeight = FontWeight.Bold,
            )
            // Copies account.account, falling back to cardNumber when the account string is blank
            // or whitespace. For example, an account with an empty account field and a card number
            // copies the card number.
            if (!online && account != null) {
                Row(
                    modifier = Modifier.noRippleClickable { onCopy(account.account.ifBlank { account.cardNumber }) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painterResource(Res.drawable.shop_copy),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        colorFilter = ColorFilter.tint(AppColors.textGold),
                    )
                    Spacer(Modifier.width(AppSpacing.tiny))
                    Text(
                        "复制账户",
                        color = AppColors.textGold,
                        style = AppTypography.compactAction,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        Spacer(Modifier.height(AppSpacing.medium))

        // Bank transfer with a known account hands the whole summary, including its own copy
        // wiring, to RechargeBankTransferSummary. Every other case, including bank transfer with a
        // null account, falls through to the generic method row.
        if (state.method == RechargeMethod.BANK_TRANSFER && account != null) {
            RechargeBankTransferSummary(account, onCopy)
        } else {
            // Online rows get a white fill with a gold emphasis border to read as a selected
            // option; offline rows sit on the page background with no border.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (online) 60.dp else if (state.method == RechargeMethod.BANK_TRANSFER) 102.dp else 81.dp)
                    .clip(AppShapes.card)
                    .background(if (online) Color.White else RechargePageBg)
                    .then(if (online) Modifier.border(AppBorders.emphasis, RechargeGold, AppShapes.card) else Modifier)
                    .padding(AppSpacing.medium),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
            ) {
                // Among online methods only YIKE_WECHAT gets the WeChat drawable; every other
                // online method shows the Alipay icon.
                if (online) {
                    Image(
                        painterResource(
                            if (state.method == RechargeMethod.YIKE_WECHAT) {
                                Res.drawable.bank_card_filled_wechat
                            } else {
                                Res.drawable.zfb_icon
                            },
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                    )
                } else {
                    RechargeMethodIcon(state.method)
                }

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(if (online) AppSpacing.micro else AppSpacing.tiny),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // This when has no else, so it must cover every RechargeMethod value; adding a
                    // new enum entry will not compile until it gets a title here. Both YIKE
                    // methods share one title.
                    Text(
                        when (state.method) {
                            RechargeMethod.ALIPAY_DIRECT -> "支付宝直充"
                            RechargeMethod.YIKE_ALIPAY,
                            RechargeMethod.YIKE_WECHAT,
                            -> "在线支付"
                            RechargeMethod.ALIPAY_TRANSFER -> "支付宝转账"
                            RechargeMethod.BANK_TRANSFER -> "银行卡转账"
                        },
                        color = RechargeText,
                        style = if (online) AppTypography.sectionTitle else AppTypography.body,
                        fontWeight = FontWeight.Bold,
                        lineHeight = AppTypography.sectionTitle.lineHeight,
                    )
                    // Unlike the title, this when has an else, so any method not named here,
                    // including a new one, silently shows the Alipay mini-program cashier text.
                    if (online) {
                        Text(
                            when (state.method) {
                                RechargeMethod.ALIPAY_DIRECT -> "支付宝 App 收银台"
                                RechargeMethod.YIKE_WECHAT -> "微信小程序收银台"
                                else -> "支付宝小程序收银台"
                            },
                            color = RechargeHint,
                            style = AppTypography.hint,
                            maxLines = 1,
                        )
                    } else if (account != null) {
                        // Offline accounts show the holder name on the first line and the account
                        // on the second, each cut to one line so long values cannot grow the card.
                        Text(
                            account.username,
                            color = if (state.method == RechargeMethod.BANK_TRANSFER) RechargeText else RechargeGray,
                            style = AppTypography.body,
                            fontWeight = if (state.method == RechargeMethod.BANK_TRANSFER) FontWeight.Bold else FontWeight.Normal,
                            lineHeight = AppTypography.body.lineHeight,
                            maxLines = 1,
                        )
                        Text(
                            if (state.method == RechargeMethod.BANK_TRANSFER) formatRechargeCardNumber(account.cardNumber) else account.account,
                            color = if (state.method == RechargeMethod.BANK_TRANSFER) RechargeGray else RechargeHint,
                            style = AppTypography.body,
                            lineHeight = AppTypography.body.lineHeight,
                            maxLines = 1,
                        )
                        if (state.method == RechargeMethod.BANK_TRANSFER) {
                            Text(
                                account.bankName,
                                color = RechargeHint,
                                style = AppTypography.hint,
                                maxLines = 1,
                            )
                        }
                    }
                }

                // The gold circle with a check mark marks the online method as the selected
                // choice; offline rows never show it.
                if (online) {
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .background(RechargeGold, AppShapes.circle),
                        contentAlignment = Alignment.Center,
                    ) {
                        CheckMark(Modifier.size(8.dp))
                    }
                }
            }
        }
    }

    // The taller minimum height for online methods leaves room for the three fee rows added at the
    // end of this card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (online) 229.dp else 124.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label differs between online and offline methods, and the red asterisk marks the
            // amount as required in both.
            Text(
                if (online) "入账本金" else "充值金额",
                color = RechargeText,
                style = AppTypography.body,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(AppSpacing.tiny))
            Text(
                "*",
                color = AppColors.error,
                style = AppTypography.body,
            )
        }
        Spacer(Modifier.height(AppSpacing.medium))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 37.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "¥",
                color = RechargeText,
                style = AppTypography.largeSymbol,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(AppSpacing.small))
            // The placeholder sits under the text field in the same Box. BasicTextField draws no
            // background of its own, so the hint shows through only while the amount is blank.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                if (state.amount.isBlank()) {
                    Text(
                        "最低 ${state.minimumAmount.formatYuan()} 元",
                        color = RechargeHint,
                        style = AppTypography.pageTitle,
                    )
                }
                // Every keystroke goes straight to onAmount with no filtering here. The decimal
                // keyboard only suggests input, so the minimum and two-decimal rules must be
                // enforced by whoever handles onAmount.
                BasicTextField(
                    value = state.amount,
                    onValueChange = onAmount,
                    modifier = Modifier.fillMaxWidth().testTag("recharge_amount_input"),
                    singleLine = true,
                    textStyle = AppTypography.pageTitle.copy(
                        color = RechargeText,
                        fontWeight = FontWeight.Normal,
                        lineHeight = AppTypography.proportionalLineHeight,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(AppColors.divider),
        )
        Spacer(Modifier.height(if (online) AppSpacing.medium else AppSpacing.small))
        // The minimum comes from state.minimumAmount; the two-decimal limit appears only as text
        // in this composable.
        Text(
            text = "最低 ${state.minimumAmount.formatYuan()} 元，最多保留两位小数",
            color = RechargeHint,
            style = AppTypography.hint,
            lineHeight = AppTypography.hint.lineHeight,
        )

        if (online) {
            Spacer(Modifier.height(AppSpacing.medium))
            // Blank or unparseable input makes Money.ofYuan throw or return null, and either case
            // falls back to zero fen. A half-typed amount therefore previews a fee of ¥0.00
            // instead of crashing.
            val amountMoney = runCatching { Money.ofYuan(state.amount) }.getOrNull() ?: Money.ofFen(0L)
            // A null rate means no preview is available, and each fee row below then shows its
            // fallback text in place of a number.
            val feeRate = rechargePreviewRate(state)
            // Fee is rounded down to whole fen and never negative
            val feeMoney = feeRate?.let { Money.ofFen(floor(amountMoney.fen * it / 100.0).toLong().coerceAtLeast(0L)) }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                horizontalAlignment = Alignment.Start,
            ) {
                // The first two rows show the rate as a percentage and the fee in yuan, each
                // falling back to a placeholder when feeRate is null.
                DirectFeeRow("手续费比例", feeRate?.let { formatRechargePercent(it) } ?: "以收银台为准")
                DirectFeeRow("手续费", feeMoney?.let { "¥${it.formatYuan()}" } ?: "待确认")
                // Adds fee to amount in fen before formatting, so no rounding error creeps in. For
                // example, 10000 + 60 fen shows ¥100.60. The row is flagged as the emphasised
                // total.
                DirectFeeRow("实际支付", feeMoney?.let { "¥${Money.ofFen(amountMoney.fen + it.fen).formatYuan()}" } ?: "以收银台为准", true)
            }
        }
    }

    // Online methods end here. The transfer-info and guide cards below apply only to offline
    // methods, so anything added after this line is skipped for online payments.
    if (online) return

    // Holds the two inputs an offline transfer needs: the payment platform's order number and one
    // transfer voucher image.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 223.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "转账信息",
            color = RechargeText,
            style = AppTypography.body,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(AppSpacing.medium))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 35.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("订单号", color = RechargeText, style = AppTypography.body)
            Text(" *", color = AppColors.error, style = AppTypography.body)
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // Uses the same stacking trick as the amount field, with the hint drawn under a
                // right-aligned text field and visible only while orderNo is blank.
                if (state.orderNo.isBlank()) {
                    Text("请输入支付平台订单号", color = RechargeHint, style = AppTypography.body)
                }
                BasicTextField(
                    value = state.orderNo,
                    onValueChange = onOrderNo,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("recharge_order_input"),
                    singleLine = true,
                    textStyle = AppTypography.body.copy(
                        textAlign = TextAlign.End,
                        color = RechargeText,
                        lineHeight = AppTypography.proportionalLineHeight,
                    ),
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(AppColors.divider),
        )

        Spacer(Modifier.height(AppSpacing.medium))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Text("转账凭证", color = RechargeText, style = AppTypography.body)
                Text(" *", color = AppColors.error, style = AppTypography.body)
            }
            // The counter is driven only by whether voucherUrl is blank, because the state holds
            // at most one voucher URL.
            Text(
                if (state.voucherUrl.isBlank()) "0/1" else "1/1",
                color = RechargeHint,
                style = AppTypography.hint,
            )
        }

        Spacer(Modifier.height(AppSpacing.small))

        // With a voucher present, a cropped preview and a remove button replace the upload box, so
        // picking again requires removing the current voucher first.
        if (state.voucherUrl.isNotBlank()) {
            Box(
                modifier = Modifier.size(80.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                AsyncImage(
                    model = state.voucherUrl,
                    contentDescription = "转账凭证",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(AppShapes.image),
                    contentScale = ContentScale.Crop,
                )
                // The remove button is placed top-end over the preview and calls onRemoveVoucher;
                // this composable does not clear voucherUrl itself.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(32.dp)
                        .clip(AppShapes.circle)
                        .background(Color(0xB3000000))
                        .noRippleClickable(onClick = onRemoveVoucher),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painterResource(Res.drawable.figma_product_spec_close_vector),
                        contentDescription = "删除凭证",
                        modifier = Modifier.size(18.dp),
                        colorFilter = ColorFilter.tint(Color.White),
                    )
                }
            }
        } else {
            // The box stays clickable in both the idle and uploading states, because onPickVoucher
            // is attached regardless of isUploading.
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .noRippleClickable(onClick = onPickVoucher),
                contentAlignment = Alignment.Center,
            ) {
                // Draws the dashed outline by hand, with 4dp dashes and 4dp gaps. The corner
                // radius comes from AppShapes.card's top-start corner resolved against this box's
                // size, so the outline matches the card rounding.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawRoundRect(
                        color = RechargeHint,
                        cornerRadius = CornerRadius(AppShapes.card.topStart.toPx(size, this), AppShapes.card.topStart.toPx(size, this)),
                        style = Stroke(
                            width = AppBorders.standard.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(4.dp.toPx(), 4.dp.toPx()),
                            ),
                        ),
                    )
                }
                // While isUploading is true, a spinner takes the place of the plus sign and the
                // upload label.
                if (state.isUploading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(AppSizes.progress),
                        color = RechargeGold,
                        strokeWidth = AppBorders.progress,
                    )
                } else {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("+", color = RechargeHint, style = AppTypography.largeSymbol)
                        Text("上传凭证", color = RechargeHint, style = AppTypography.assistLabel)
                    }
                }
            }
        }
    }

    // ALIPAY_TRANSFER uses alipayGuide and every other method that reaches this line uses
    // bankGuide. A blank guide hides the card entirely.
    val guide = if (state.method == RechargeMethod.ALIPAY_TRANSFER) state.alipayGuide else state.bankGuide
    if (guide.isNotBlank()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 108.dp)
                .clip(AppShapes.largeCard)
                .background(AppColors.surface)
                .padding(AppSpacing.large),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "转账示例",
                color = RechargeText,
                style = AppTypography.body,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(AppSpacing.small))
            // The guide string is rendered through HtmlContent, so it is treated as markup rather
            // than plain text.
            HtmlContent(guide, color = RechargeHint)
        }
    }
}
