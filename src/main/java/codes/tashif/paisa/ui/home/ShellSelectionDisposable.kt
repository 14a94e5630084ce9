/*
 * Compose effect result that turns the shell's selection mode off when the effect is disposed.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.runtime.DisposableEffectResult
import codes.tashif.paisa.ui.app.ShellState

private class ShellSelectionDisposable(private val shell: ShellState?) : DisposableEffectResult {
    override fun dispose() {
        // A null shell makes disposal do nothing.
        if (shell != null) shell.selectionMode = false
    }
}
