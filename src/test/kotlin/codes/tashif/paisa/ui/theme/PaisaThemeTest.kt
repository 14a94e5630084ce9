/*
 * Checks what PaisaTheme provides to its content: the palette's primary colour drawn on screen,
 * the medium spacing, the dark scheme's AMOLED and high-contrast variants, and the dynamic
 * palette's scheme. It also checks palette lookup by id and an item's position within a group. The
 * rule with order 0 wraps the one with order 1, so the activity is registered before the Compose
 * rule launches it.
 */
package codes.tashif.paisa.ui.theme

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.components.GroupPosition
import codes.tashif.paisa.ui.components.groupPositionOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import codes.tashif.paisa.ui.RegisterComponentActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", application = Application::class)
class PaisaThemeTest {
    @get:Rule(order = 0)
    val register = RegisterComponentActivity()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun drawsPaletteColoursAndSpacing() {
        rule.setContent {
            PaisaTheme(darkTheme = false, palette = PaisaPalette.GREEN, expressive = true, amoled = false, highContrast = false) {
                // The background is set before the padding, so the primary colour fills the
                // padding too, and the pixel at (1, 1), inside the 16 dp margin, must be primary.
                Box(Modifier.testTag("page").background(MaterialTheme.colorScheme.primary).padding(MaterialTheme.spacing.medium)) {
                    Box(Modifier.size(10.dp))
                }
            }
        }
        // 10dp content plus medium spacing (16dp) on both sides.
        rule.onNodeWithTag("page").assertWidthIsEqualTo(42.dp)
        val image = rule.onNodeWithTag("page").captureToImage().asAndroidBitmap()
        // The drawn pixel must equal the light GREEN scheme's primary that paletteScheme builds.
        assertEquals(paletteScheme(PaisaPalette.GREEN, dark = false).primary.toArgb(), image.getPixel(1, 1))
    }

    @Test
    fun darkOptionsChangeTheScheme() {
        // Filled from inside the compositions below and read only after waitForIdle; a null left
        // here fails at the !! below.
        var amoled: ColorScheme? = null
        var contrast: ColorScheme? = null
        var dynamic: ColorScheme? = null
        rule.setContent {
            PaisaTheme(darkTheme = false, palette = PaisaPalette.DYNAMIC, expressive = false, amoled = false, highContrast = false) {
                dynamic = MaterialTheme.colorScheme
            }
            PaisaTheme(darkTheme = true, palette = PaisaPalette.BLUE, expressive = false, amoled = true, highContrast = false) {
                amoled = MaterialTheme.colorScheme
            }
            PaisaTheme(darkTheme = true, palette = PaisaPalette.BLUE, expressive = false, amoled = false, highContrast = true) {
                contrast = MaterialTheme.colorScheme
            }
        }
        rule.waitForIdle()
        // AMOLED turns background and surface pure black; high contrast keeps a non-black
        // background but makes text on surfaces pure white.
        assertEquals(Color.Black, amoled!!.background)
        assertEquals(Color.Black, amoled!!.surface)
        assertNotEquals(Color.Black, contrast!!.background)
        assertEquals(Color.White, contrast!!.onSurface)
        assertEquals(Color.White, contrast!!.onSurfaceVariant)
        // the default palette takes the system's colours (material3's API 31+ resources): a light page, dark text
        assertNotEquals(dynamic!!.background, dynamic!!.onBackground)
    }

    @Test
    fun paletteIdsAndGroupPositions() {
        // fromId matches by id and falls back to DYNAMIC both for null and for an unknown id.
        assertEquals(PaisaPalette.GREEN, PaisaPalette.fromId("green"))
        assertEquals(PaisaPalette.DYNAMIC, PaisaPalette.fromId(null))
        assertEquals(PaisaPalette.DYNAMIC, PaisaPalette.fromId("no-such-palette"))
        // groupPositionOf(index, count): three items give First, Middle, Last; a lone item is
        // Single.
        assertEquals(
            listOf(GroupPosition.First, GroupPosition.Middle, GroupPosition.Last),
            (0 until 3).map { groupPositionOf(it, 3) },
        )
        assertEquals(GroupPosition.Single, groupPositionOf(0, 1))
    }
}
