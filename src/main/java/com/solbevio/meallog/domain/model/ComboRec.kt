package com.solbevio.meallog.domain.model

/** 一条组合推荐 */
data class ComboRec(
    val id: String, val mealType: String, val mealLabel: String,
    val title: String, val tag: String, val targetKcal: Int, val delta: Int,
    val items: List<ComboItem>,
    val kcal: NutrientRange, val protein: NutrientRange
)
