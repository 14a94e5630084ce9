/*
 * Lets the user pick statement files or photos and hands them back as StatementSource values. Each
 * function registers an activity-result launcher and wraps every returned URI in a
 * UriStatementSource built on the current content resolver. It returns a lambda that opens the
 * picker, and the result arrives later through onPicked.
 */
package codes.tashif.paisa.ui.statement

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import codes.tashif.paisa.statement.StatementSource
import codes.tashif.paisa.statement.UriStatementSource

/** Statements and bills: PDFs, CSV/text, spreadsheets and images, several at once. Returns the launcher. */
@Composable
fun rememberStatementPicker(onPicked: (List<StatementSource>) -> Unit): () -> Unit {
    val resolver = LocalContext.current.contentResolver
    // Holds the latest onPicked, so the callback registered once with the launcher never calls a
    // lambda from an older composition.
    val current by rememberUpdatedState(onPicked)
    // A cancelled pick returns an empty list, which is dropped, so onPicked only ever receives at
    // least one source.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) current(uris.map { UriStatementSource(resolver, it) })
    }
    // Keyed on the launcher, so callers get the same lambda on every recomposition.
    return remember(launcher) { { launcher.launch(STATEMENT_TYPES) } }
}

/** Photos from the system photo picker. Returns the launcher. */
@Composable
fun rememberPhotoPicker(onPicked: (List<StatementSource>) -> Unit): () -> Unit {
    val resolver = LocalContext.current.contentResolver
    val current by rememberUpdatedState(onPicked)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) current(uris.map { UriStatementSource(resolver, it) })
    }
    return remember(launcher) {
        { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    }
}

private val STATEMENT_TYPES = arrayOf(
    "application/pdf", "text/csv", "text/comma-separated-values", "text/plain", "text/tab-separated-values",
    "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "image/*",
)
