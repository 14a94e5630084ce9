/*
 * Bundles an icon and label with a function that transforms editor state.
 */
package codes.tashif.paisa.ui.components.markdown

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * apply returns a new MdEdit from the current text and selection.
 */
private class Tool(val icon: ImageVector, val label: String, val apply: (MdEdit) -> MdEdit)
