package codes.tashif.paisa

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as Android starts it: manifest → PaisaApplication (Koin) → MainActivity → PaisaApp. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule
    val app = PaisaAppRule()

    @Test
    fun freshInstallOnboardsThenLandsOnHome() {
        app.waitFor("Welcome to Paisa")
        app.onboard()
        app.waitFor("No transactions yet")
        assertTrue(app.shows("Total balance"))
    }
}
