/*
 * Holds computed daily energy and macro targets along with per-meal targets. Every value defaults
 * to zero or empty, so a fresh instance counts as not ready.
 */
package com.solbevio.meallog.domain.model

/** 教练计算出的营养目标 */
data class CoachTargets(
    val kcal: Int = 0,
    val protein: Int = 0,
    val fat: Int = 0,
    val carb: Int = 0,
    val bmr: Int = 0,
    val tdee: Int = 0,
    val meals: List<MealTarget> = emptyList(),
    val goalLabel: String = "",
    val activityLabel: String = "",
    val floored: Boolean = false
) {
    /**
     * Readiness depends only on kcal: a positive kcal counts as ready even if the macros and meals
     * are still empty.
     */
    val isReady: Boolean get() = kcal > 0

    /** 取某餐的目标，找不到返回 null；夜宵找不到时退回加餐的目标 */
    fun targetFor(type: MealType): MealTarget? = when (type) {
        // Meals are matched by fixed lowercase type strings; if several share a type, the first in
        // list order wins.
        MealType.BREAKFAST -> meals.firstOrNull { it.type == "breakfast" }
        MealType.LUNCH     -> meals.firstOrNull { it.type == "lunch" }
        MealType.DINNER    -> meals.firstOrNull { it.type == "dinner" }
        MealType.SNACK     -> meals.firstOrNull { it.type == "snack" }
        MealType.LATE_NIGHT -> meals.firstOrNull { it.type == "late_night" }
                                ?: meals.firstOrNull { it.type == "snack" }
    }
}
