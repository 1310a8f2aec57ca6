/*
 * Supplies the platform's actual maps from resource name to Compose resource. Each map is built
 * lazily, once, on first access, by passing one mutable map through collector functions that put
 * entries into it. Drawables come from seven collectors, Drawable0 through Drawable6, and fonts
 * come from one. The string, string-array and plural maps are left empty.
 */
package userapp.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@InternalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    // The collectors run in this order, and put overwrites, so a name added twice keeps the value
    // from the later collector.
    val map = mutableMapOf<String, DrawableResource>()
    userapp.shared.generated.resources._collectCommonMainDrawable0Resources(map)
    userapp.shared.generated.resources._collectCommonMainDrawable1Resources(map)
    userapp.shared.generated.resources._collectCommonMainDrawable2Resources(map)
    userapp.shared.generated.resources._collectCommonMainDrawable3Resources(map)
    userapp.shared.generated.resources._collectCommonMainDrawable4Resources(map)
    userapp.shared.generated.resources._collectCommonMainDrawable5Resources(map)
    userapp.shared.generated.resources._collectCommonMainDrawable6Resources(map)
    map
}

@InternalResourceApi
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    // No collector is called here, so a lookup in this map never finds an entry.
    val map = mutableMapOf<String, StringResource>()
    
    map
}

@InternalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    
    map
}

@InternalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    
    map
}

@InternalResourceApi
internal val Res.allFontResources: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    userapp.shared.generated.resources._collectCommonMainFont0Resources(map)
    map
}
