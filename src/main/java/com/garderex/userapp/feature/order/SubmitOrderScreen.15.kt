package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.IntegralDeductionConfig
import com.garderex.userapp.domain.model.IntegralDeductionPreview
import com.garderex.userapp.domain.model.OrderConfirm
import com.garderex.userapp.domain.model.OrderConfirmItem
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.navigation.AppRoutes
import kotlin.ranges.coerceAtLeast
import kotlin.text.removePrefix
import kotlin.text.trim

/**
 * Read once from the theme when the file is first used, and painted behind the whole screen by the
 * outer Box.
 */
private val PageBg = AppColors.background

// Order submission screen built from plain display values: top bar, scrollable
// order content and footer.
@Suppress("UNUSED_PARAMETER")
@Composable
fun SubmitOrderScreen(
    onBack: () -> Unit = {},
    productName: String = "",
    productImage: String = "",
    spec: String = "属性：默认",
    unitPrice: String = "¥ 0.05",
    quantity: Int = 1,
    addressName: String = "",
    addressPhone: String = "",
    addressDetail: String = "",
    isDefaultAddress: Boolean = true,
    freightFee: String = "0",
    totalPrice: String = "15.05",
    totalWeight: String = "3.00",
    laborCost: String = "0.03",
    additionalFee: String = "0.02",
    shippingFee: String = "0",
    payTotal: String = "15.05",
    metalType: Int = 1,
    metalBalanceText: String = "8.000",
    userBalance: String = "0.00",
    onSubmit: () -> Unit = {},
    onSelectCoupon: () -> Unit = {},
    onSelectAddress: () -> Unit = {},
    initialScrollOffsetPx: Int = 0,
) {
    // Arguments are positional, so their order must match the OrderConfirm constructor exactly.
    // Only the address, item and price fields come from the parameters; the rest are fixed
    // literals. The same quantity and totalWeight fill both the single item and the order totals.
    // The unit price keeps only the number: "¥ 0.05" becomes "0.05", and a value without the "¥ "
    // prefix is only trimmed.
    val confirm = OrderConfirm(
        "",
        0,
        1L,
        addressName,
        addressPhone,
        addressDetail,
        isDefaultAddress,
        listOf(
            OrderConfirmItem(
                goodsId = 0L,
                attrValId = 0L,
                goodsTitle = productName,
                coverImage = productImage,
                // Strip the attribute label prefix (ASCII or full-width colon) from the spec text
                goodsAttrName = spec.removePrefix("属性: ").removePrefix("属性："),
                priceAmount = unitPrice.removePrefix("¥ ").trim(),
                quantity = quantity,
                weightNumber = totalWeight,
                metalType = metalType
            )
        ),
        quantity,
        totalPrice,
        totalWeight,
        laborCost,
        additionalFee,
        "0.00",
        shippingFee,
        "0.00",
        "1.86",
        payTotal,
        userBalance,
        0,
        null,
        metalBalanceText,
        "0.000",
        "0.000",
        metalType,
        true,
        true,
        false,
        true
    )
    // A fixed list of four payment policies that ignores the inputs and is handed to the state
    // below. The fixed sort values 1 to 4 follow the list order.
    val payOptions = listOf(
        PaymentMethodPolicy(PaymentMethodCode.BALANCE, "余额支付", PaymentMethodAvailability.AVAILABLE, true, false, 1, null, null),
        PaymentMethodPolicy(PaymentMethodCode.ALIPAY_DIRECT, "支付宝直付", PaymentMethodAvailability.AVAILABLE, true, false, 2, null, null),
        PaymentMethodPolicy(PaymentMethodCode.YIKE_WECHAT, "微信在线支付", PaymentMethodAvailability.AVAILABLE, true, false, 3, "0", null),
        PaymentMethodPolicy(PaymentMethodCode.YIKE_ALIPAY, "支付宝在线支付", PaymentMethodAvailability.AVAILABLE, true, true, 4, "0", null)
    )
    // The state wraps the same confirm object, so the content sees matching values both ways. The
    // integral preview's last argument is payTotal, so the deduction preview shows the same
    // payable string as the footer. All other integral numbers are fixed literals.
    val state = OrderConfirmState(
        confirm = confirm,
        coupon = false,
        deliveryWay = 1,
        selectedYikeGateway = "yike",
        balanceSelected = true,
        integralState = IntegralDeductionState(
            config = IntegralDeductionConfig(true, true, 1, 18907, 0.01),
            preview = IntegralDeductionPreview(true, 91744, 18907, "0.00", payTotal),
            myIntegral = 18907,
            useIntegral = true
        ),
        paymentMethods = payOptions
    )


// Fills the whole screen so the page background shows behind any area the content does not cover.
Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg),
        contentAlignment = Alignment.TopStart
    ) {
        // Stacks the top bar, the scrolling region and the footer from top to bottom.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The string returned by AppRoutes.submitOrder() is shown as the bar title.
            OrderConfirmTopBar(
                title = AppRoutes.submitOrder(),
                onBack = onBack
            )

            // weight(1f) gives this region all the height left between the bar and the footer,
            // which keeps the footer pinned at the bottom. A negative initial offset is clamped to
            // zero, so -40 starts at the top. rememberScrollState uses the offset only when the
            // state is first created.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState(initialScrollOffsetPx.coerceAtLeast(0)))
            ) {
                // Only the address and coupon callbacks are wired. The last three handlers are
                // empty, so those actions do nothing on this screen.
                OrderConfirmContent(
                    confirm,
                    state,
                    onSelectAddress,
                    onSelectCoupon,
                    { },
                    { },
                    { },
                )
                // Leaves a medium gap after the content so the end of the scroll area is not flush
                // against the footer.
                Spacer(modifier = Modifier.height(AppSpacing.medium))
            }

            // The footer repeats payTotal, the same string given to the confirm and the integral
            // preview. Only the last callback, onSubmit, does anything.
            OrderConfirmFooter(0, payTotal, true, false, {}, {}, onSubmit)
        }
    }
}
