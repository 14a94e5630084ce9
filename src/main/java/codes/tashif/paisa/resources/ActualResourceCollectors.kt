/*
 * Builds, at most once per process, lookup maps from resource key to Compose resource for each
 * resource kind, exposed as extension properties on Res. Each getter uses double-checked locking:
 * it reads a volatile cache field without a lock, and if that is null it locks on Res, checks
 * again, builds the map and stores it. Only the drawable map gets entries, filled by the collector
 * in Drawable0_commonMain; the other four maps are created empty.
 */
package codes.tashif.paisa.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Volatile makes the map stored inside the lock visible to later unlocked reads in the getter.
 */
@kotlin.concurrent.Volatile
private var drawableResources: Map<String, DrawableResource>? = null

@kotlin.concurrent.Volatile
private var stringResources: Map<String, StringResource>? = null

@kotlin.concurrent.Volatile
private var stringArrayResources: Map<String, StringArrayResource>? = null

@kotlin.concurrent.Volatile
private var pluralStringResources: Map<String, PluralStringResource>? = null

@kotlin.concurrent.Volatile
private var fontResources: Map<String, FontResource>? = null

@OptIn(InternalResourceApi::class)
public val Res.allDrawableResources: Map<String, DrawableResource>
  get() = drawableResources ?:
      synchronized(this) { drawableResources ?: mutableMapOf<String,
      DrawableResource>().apply { _collectCommonMainDrawable0Resources(this) }
  .also { drawableResources = it } }

@OptIn(InternalResourceApi::class)
public val Res.allStringResources: Map<String, StringResource>
  get() = stringResources ?:
      synchronized(this) { stringResources ?: mutableMapOf<String, StringResource>()
  .also { stringResources = it } }

@OptIn(InternalResourceApi::class)
public val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = stringArrayResources ?:
      synchronized(this) { stringArrayResources ?: mutableMapOf<String, StringArrayResource>()
  .also { stringArrayResources = it } }

@OptIn(InternalResourceApi::class)
public val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = pluralStringResources ?:
      synchronized(this) { pluralStringResources ?: mutableMapOf<String, PluralStringResource>()
  .also { pluralStringResources = it } }

@OptIn(InternalResourceApi::class)
public val Res.allFontResources: Map<String, FontResource>
  get() = fontResources ?:
      synchronized(this) { fontResources ?: mutableMapOf<String, FontResource>()
  .also { fontResources = it } }
