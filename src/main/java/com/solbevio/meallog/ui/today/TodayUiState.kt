package com.solbevio.meallog.ui.today

import com.solbevio.meallog.domain.model.CoachTargets
import com.solbevio.meallog.domain.model.NutrientRange

/** targets:當天的目標值。
 *  intake*:當天總攝入範圍(未分析時為空)。 */
data class TodayUiState(
    val dateIso: String = "",
    val dateLabel: String = "",
    val slots: List<MealSlotUi> = emptyList(),
    val mealCount: Int = 0,
    val typeCount: Int = 0,
    val isToday: Boolean = true,
    val targets: CoachTargets = CoachTargets(),
    val intakeKcal: NutrientRange? = null,
    val intakeProtein: NutrientRange? = null,
    val intakeFat: NutrientRange? = null,
    val intakeCarb: NutrientRange? = null,
    val analyzedCount: Int = 0,
    val photoCount: Int = 0,
)
