package com.solbevio.meallog.ui.component

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solbevio.meallog.domain.model.MealNutrition

/** 教练判断、各项差值和建议（单餐与整餐分析共用）。 */
@Composable
fun CoachVerdict(n: MealNutrition) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val verdict = n.verdictLabel.ifBlank { n.verdict }
    if (verdict.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Text("教练判断：$verdict", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
    }
    n.deltas.forEach { d ->
        Text("${d.label} ${d.actual}/${d.target}（${d.pct}%）", style = MaterialTheme.typography.labelMedium, color = muted)
    }
    val advice = n.advice
    if (!advice.isEmpty) {
        Spacer(Modifier.height(8.dp))
        if (advice.summary.isNotBlank()) Text(advice.summary, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
        advice.tips.forEach { Text("· $it", style = MaterialTheme.typography.labelMedium, color = muted) }
        advice.swaps.forEach { Text("${it.from} → ${it.to}：${it.why}", style = MaterialTheme.typography.labelMedium, color = muted) }
    }
}
