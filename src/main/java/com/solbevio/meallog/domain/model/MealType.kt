/*
 * Enumerates five meal types with display labels; the companion's two orders differ only in
 * whether SNACK sits between LUNCH and DINNER.
 */
package com.solbevio.meallog.domain.model

/** 一餐的餐型。 */
enum class MealType(val label: String) {
    BREAKFAST("早餐"),
    LUNCH("午餐"),
    SNACK("加餐"),
    DINNER("晚餐"),
    LATE_NIGHT("夜宵");

    companion object {
        /** 默认顺序（不含加餐）。 */
        val defaultOrder: List<MealType> = listOf(BREAKFAST, LUNCH, DINNER, LATE_NIGHT)

        /** 含可选"加餐"的顺序。 */
        val withSnackOrder: List<MealType> = listOf(BREAKFAST, LUNCH, SNACK, DINNER, LATE_NIGHT)
    }
}
