package codes.tashif.paisa.sms

import android.Manifest
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.work.impl.WorkManagerImpl
import codes.tashif.paisa.PaisaAppRule
import codes.tashif.paisa.data.repository.TransactionRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Bank messages in the phone's inbox (SmsScanTest.messages) become transactions on Home, as the app reads them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SmsImportAppTest {
    val app = PaisaAppRule()

    /** The app's own WorkManager: forget a test one (SmsScanTest's) that an earlier test in this JVM installed. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = WorkManagerImpl.setDelegate(null)
    }).around(app)

    @Before
    fun inbox() {
        Robolectric.buildContentProvider(SmsScanTest.Inbox::class.java).create("sms")
    }

    private fun grantSms() =
        shadowOf(app.compose.activity.application).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)

    private fun homeShowsTheInbox() = listOf("JOHN MARKS", "JOHN DOE", "AMAZON").forEach { app.waitFor(it) }

    /** Scrolls the SMS screen's list until [text] is there and in view. */
    private fun reveal(text: String) = app.compose.waitUntil(10_000) {
        runCatching { app.compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun stored() = runBlocking { app.get<TransactionRepository>().allTransactions.first().size }

    @Test
    fun returningToTheAppReadsTheInbox() {
        app.onboard()
        grantSms() // as in the setup step or the system's settings, then back to the app
        val scenario = app.compose.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        homeShowsTheInbox()
    }

    @Test
    fun homeRescanReadsTheInbox() {
        grantSms()
        app.onboard()
        app.compose.onAllNodesWithContentDescription("Rescan SMS").onFirst().performClick()
        homeShowsTheInbox()
    }

    @Test
    fun smsScreenScansShowsTheCountsAndStoresNothingTwice() {
        grantSms()
        app.onboard()
        app.click("More")
        app.nodes("SMS import").onFirst().performScrollTo().performClick()
        app.click("Scan New")
        app.waitFor("3", substring = false) // saved
        app.waitFor("Not recognized (1)")
        reveal("VM-ICICIB")
        assertEquals(3, stored())

        reveal("Scan New")
        app.click("Scan New")
        reveal("Duplicates")
        app.waitFor("4", substring = false)
        app.waitGone("Cancel Scan") // the scan has finished: a row it is still writing would undo the dismiss
        assertEquals(3, stored())
        reveal("Dismiss")
        app.click("Dismiss")
        app.waitFor("Nothing to review")
    }
}
