/*
 * Holds Compose UI fragments for the BeiMall screens as lambdas created once inside an object, so
 * every screen passes the same lambda instance rather than building a new one on each
 * recomposition. Each lambda carries a receiver scope (BoxScope, LazyItemScope or RowScope), so it
 * can only be invoked inside the matching container, such as a Box slot, a lazy list item or a
 * Row. Several fragments differ only in size, tint, offset or text style, and the caller picks the
 * variant that fits its screen.
 */
package com.garderex.userapp.feature.beimall

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_beimall_back_vector
import userapp.shared.generated.resources.figma_product_back_vector
import userapp.shared.generated.resources.figma_settings_back_vector

/**
 * Shared composable lambdas used by the BeiMall screens.
 */
object ComposableSingletonsBeiMallScreens {
    internal val backIcon: @Composable BoxScope.() -> Unit =
        @Composable {
            // The drawable is tinted white at 24dp, and the content description is the label that
            // screen readers announce for the icon.
            Image(
                painter = painterResource(Res.drawable.figma_beimall_back_vector),
                contentDescription = "返回",
                modifier = Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(Color.White),
            )
        }

    /**
     * Takes the title text as a parameter, and maxLines = 1 keeps a long title on a single line so
     * it cannot wrap and grow the header.
     */
    internal val detailTitle: @Composable BoxScope.(title: String) -> Unit =
        @Composable { title ->
            Text(
                text = title,
                style = AppTypography.pageTitle.forBeiMallDetail(20, 17, FontWeight.Medium),
                color = TextDark,
                maxLines = 1,
            )
        }

    internal val detailContentHeader: @Composable LazyItemScope.() -> Unit =
        @Composable {
            BeiMallDetailContentHeader()
        }

    internal val smallSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The small and large spacers take their heights from the shared AppSpacing tokens, so
            // a theme change resizes every gap that uses them.
            Spacer(modifier = Modifier.height(AppSpacing.small))
        }

    internal val largeSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(modifier = Modifier.height(AppSpacing.large))
        }

    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // Unlike the other spacers, this one has a fixed 80dp height that ignores the theme
            // tokens, and it fills the item's width.
            Spacer(modifier = Modifier.fillMaxWidth().height(80.dp))
        }

    internal val centerLoadingItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // fillParentMaxSize sizes the item to the lazy list's visible area rather than to its
            // content, so the loader stays centered even when there are no other rows. It is
            // available only through the LazyItemScope receiver, which is why this lambda declares
            // that scope.
            Box(modifier = Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                CenterLoading()
            }
        }

    internal val emptyTextItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // Uses the same viewport-filling, centered box as the loading item, so the empty state
            // takes up the whole visible list.
            Box(modifier = Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                EmptyText("暂无记录~")
            }
        }

    internal val retryBodyText: @Composable RowScope.() -> Unit =
        @Composable {
            // Both retry labels show the same message and color and differ only in typography,
            // body here and hint below. The caller chooses between them.
            Text("加载失败，点击重试", style = AppTypography.body, color = TextGray)
        }

    internal val retryHintText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("加载失败，点击重试", style = AppTypography.hint, color = TextGray)
        }

    /**
     * Unlike detailTitle, this uses pageTitle unchanged and sets the weight through the Text
     * parameter instead of deriving a new style.
     */
    internal val pageTitle: @Composable BoxScope.(title: String) -> Unit =
        @Composable { title ->
            Text(title, style = AppTypography.pageTitle, color = TextDark, fontWeight = FontWeight.Medium, maxLines = 1)
        }

    /* 'backIconLarge' uses size 32dp with no offset and no tint. */
    internal val backIconLarge: @Composable BoxScope.() -> Unit =
        @Composable {
            Image(
                painter = painterResource(Res.drawable.figma_beimall_back_vector),
                contentDescription = "返回",
                modifier = Modifier.size(32.dp),
            )
        }

    /* 'productBackIcon' uses size 24dp, shifted 6dp to the right. */
    internal val productBackIcon: @Composable BoxScope.() -> Unit =
        @Composable {
            // offset moves only where the icon is drawn, 6dp to the right. Its measured 24dp size
            // and the space it takes in the parent stay the same.
            Image(
                painter = painterResource(
                    Res.drawable.figma_product_back_vector,
                ),
                contentDescription = "返回",
                modifier = Modifier
                    .size(24.dp)
                    .offset(x = 6.dp),
            )
        }

    /* 'settingsBackIcon' uses size 24dp, shifted 6dp to the right. */
    internal val settingsBackIcon: @Composable BoxScope.() -> Unit =
        @Composable {
            // Has the same geometry as productBackIcon but a separate drawable, so changing one
            // icon leaves the other untouched.
            Image(
                painter = painterResource(
                    Res.drawable.figma_settings_back_vector,
                ),
                contentDescription = "返回",
                modifier = Modifier
                    .size(24.dp)
                    .offset(x = 6.dp),
            )
        }
}
