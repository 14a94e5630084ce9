package codes.tashif.paisa.ui.app

import android.content.Context
import codes.tashif.paisa.widget.PaisaWidgets

/**
 * Android [AppPlatform]: surfaces the build's versionName (read once, lazily,
 * from the package) and re-renders the home-screen widgets.
 */
class AndroidAppPlatform(private val context: Context) : AppPlatform {

    override val versionName: String by lazy {
        // A failed package lookup or a null versionName falls back to "1.0.0"; lazy limits the
        // query to once.
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "1.0.0"
    }

    override suspend fun refreshWidgets() {
        PaisaWidgets.refresh(context)
    }
}
