package codes.tashif.paisa.ui.analytics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A row in a ranked list. */
data class RankItem(
    val group: AnalyticsGroup,
    val label: String,
    val amount: Double,
    val count: Int,
    val share: Float,
    val color: Color,
    val iconName: String? = null,
    val colorHex: String? = null,
    val subtitle: String? = null,
    val icon: ImageVector? = null,
    val tone: Int = 0,
)
