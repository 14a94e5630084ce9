/*
 * Registers the one drawable resource under its key so that Res.allDrawableResources can list it.
 */
package codes.tashif.paisa.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/codes.tashif.paisa.resources/"

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key must match the accessor name, since callers look the resource up by this string.
  map.put("ic_launcher_legacy", Res.drawable.ic_launcher_legacy)
}

/**
 * The resource is created lazily on first access, with one unqualified item whose path sits under
 * the MD prefix.
 */
internal val Res.drawable.ic_launcher_legacy: DrawableResource by lazy {
      DrawableResource(
        "drawable:ic_launcher_legacy",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_launcher_legacy.xml", -1, -1),
    )
      )
    }
