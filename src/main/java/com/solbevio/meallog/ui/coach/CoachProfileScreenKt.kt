package com.solbevio.meallog.ui.coach

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Targets absent: shows progress while loading, otherwise prompts filling in profile fields.
 */
@Composable
private fun ColumnScope.TargetsCardLoadingContent(loading: kotlin.Boolean) {
  Text(
    text = if (loading) "正在算目标…" else "还没有目标：下面补几项，热量和蛋白就出来了",
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodyMedium,
  )
}
