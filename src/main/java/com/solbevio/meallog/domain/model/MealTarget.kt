package com.solbevio.meallog.domain.model

/** 单餐达标参照。 */
data class MealTarget(val type: String, val label: String, val kcal: Int, val protein: Int, val fat: Int, val carb: Int)
