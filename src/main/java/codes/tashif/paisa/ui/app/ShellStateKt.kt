/*
 * Shares one remembered ShellState per composition with descendants through a composition local.
 */
@file:JvmName("ShellStateKt")

package codes.tashif.paisa.ui.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Null unless a provider supplies a value, so callers outside a provider get no shell state.
 */
val LocalShellState = staticCompositionLocalOf<ShellState?> { null }

/** One instance per shell composition. */
@Composable
fun rememberShellState(): ShellState = remember { ShellState() }
