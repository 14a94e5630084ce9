package codes.tashif.paisa

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import codes.tashif.paisa.data.PaisaDatabase
import codes.tashif.paisa.data.demo.DemoData
import codes.tashif.paisa.sync.SyncScheduling
import codes.tashif.paisa.ui.app.AppViewModel
import codes.tashif.paisa.ui.app.PaisaApp
import codes.tashif.paisa.ui.sms.SmsViewModel
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : FragmentActivity() {
    private val appViewModel: AppViewModel by viewModel()
    private val smsViewModel: SmsViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        seedDemoDataIfAsked()
        handleWidgetIntent(intent)    // a tap while the process was cold arrives as the launch intent
        setContent {
            PaisaApp()
        }
    }

    /**
     * A widget tap on a running activity arrives here with the widget destination extra set. The
     * destination is handed to AppViewModel rather than shown directly.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so that later getIntent() calls return this widget tap, not
        // the intent the activity was first launched with.
        setIntent(intent)
        handleWidgetIntent(intent)
    }

    private fun handleWidgetIntent(intent: Intent?) {
        // Null when the intent carries no widget extra, as on an ordinary launch. The null is
        // still passed on.
        val destination = intent?.getStringExtra("codes.tashif.paisa.widget.DESTINATION")
        appViewModel.requestWidgetDestination(destination)
    }

    override fun onStart() {
        super.onStart()
        // Every visit to the app — fresh launch, widget tap, or returning from the background.
        appViewModel.onReturnToForeground()
        // Read the inbox for new bank messages while the app is in the foreground.
        smsViewModel.scanSmsOnAppForeground()
        // Ask for a sync shortly after the app is opened.
        SyncScheduling.requestSoon(this, 1L)
    }

    override fun onStop() {
        super.onStop()
        // Lock the app when it goes into the background.
        appViewModel.lockApp()
    }

    /** Seeds sample data into an empty database; does nothing in release builds. */
    private fun seedDemoDataIfAsked() {
        if (BuildConfig.DEBUG) {
            // Runs on lifecycleScope, so seeding is cancelled if the activity is destroyed first.
            // The emptiness check stops later launches from seeding twice.
            lifecycleScope.launch {
                val db = PaisaDatabase.get(this@MainActivity)
                if (DemoData.isEmpty(db)) DemoData.seed(db)
            }
        }
    }

    private companion object {
        @Suppress("unused") const val EXTRA_SEED_DEMO = "seed_demo"
    }
}
