package com.solbevio.meallog.domain.policy

import java.time.LocalTime

/**
 * 各餐时间段边界（本地时间）。
 */
data class MealWindows(
    val breakfastStart: LocalTime = LocalTime.of(5, 0),
    val lunchStart: LocalTime = LocalTime.of(10, 30),
    val snackStart: LocalTime = LocalTime.of(14, 30),
    val dinnerStart: LocalTime = LocalTime.of(17, 0),
    val lateNightStart: LocalTime = LocalTime.of(21, 30),
    val snackEnabled: Boolean = false,
)
