/*
 * Exposes whether microphone permission is granted, and a call to request it.
 */
package codes.tashif.paisa.ui.quickadd

interface MicPermission {
    val granted: Boolean
    fun request()
}
