package com.solbevio.meallog.domain.model

import java.time.LocalDate

/**
 * 给助手用的某一天数据。
 *
 * @property meals 本天的餐食列表。
 * @property mealsCount 该日记录的条数。
 * @property kcalLow 累计热量下限。
 * @property kcalHigh 累计热量上限。
 * @property mealsWithoutNutrition 该日没有热量的条数。
 */
data class AssistantDay(
    val date: LocalDate,
    val meals: List<AssistantMeal> = emptyList(),
    val kcalLow: Int = 0,
    val kcalHigh: Int = 0,
    val mealsWithoutNutrition: Int = 0,
    val mealsCount: Int = 0,
)
