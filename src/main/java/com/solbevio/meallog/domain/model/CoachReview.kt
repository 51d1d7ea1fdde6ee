/*
 * Summarises several days of meals into averages, targets, per-category meal counts, per-day stats
 * and text feedback.
 */
package com.solbevio.meallog.domain.model

data class CoachReview(
    val days: Int = 7,
    val empty: Boolean = true,
    val meals: Int = 0,
    val loggedDays: Int = 0,
    val avgDayKcal: Int = 0,
    val targetKcal: Int = 0,
    val avgDayProtein: Int = 0,
    val targetProtein: Int = 0,
    val onTrackRate: Int = 0,
    val lowProteinMeals: Int = 0,
    val highFatMeals: Int = 0,
    val lowVegMeals: Int = 0,
    val friedMeals: Int = 0,
    val perDay: List<DayStat> = emptyList(),
    val headline: String = "",
    val positive: List<String> = emptyList(),
    val issues: List<String> = emptyList(),
    val nextAction: String = "",
    val message: String? = null,
)
