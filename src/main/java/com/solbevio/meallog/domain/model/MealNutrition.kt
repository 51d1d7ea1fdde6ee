/*
 * Only key lacks a default, so a bare instance has an "ok" tone, a count of 1 and an epoch
 * analyzedAt.
 */
package com.solbevio.meallog.domain.model

import java.time.Instant

/** 一餐的营养快照。 */
data class MealNutrition(
    val key: String,
    val isGroup: Boolean = false,
    val dish: String = "",
    val confidence: String = "",
    val total: Nutrients = Nutrients.ZERO,
    val items: List<NutritionItem> = emptyList(),
    val unresolved: List<String> = emptyList(),
    val verdict: String = "",
    val verdictLabel: String = "",
    val verdictTone: String = "ok",
    val deltas: List<MealDelta> = emptyList(),
    val advice: CoachAdvice = CoachAdvice(),
    val target: Nutrients? = null,
    val count: Int = 1,
    val analyzedAt: Instant = Instant.EPOCH,
) {
    /**
     * False when the upper kcal bound is not positive or the verdict is "unknown".
     */
    val hasResult: Boolean get() = total.kcal.high > 0 && verdict != "unknown"
    /**
     * Feeds estimated, which becomes true once any item is estimated.
     */
    val estimatedCount: Int get() = items.count { it.isEstimated }
    val estimated: Boolean get() = estimatedCount > 0
}
