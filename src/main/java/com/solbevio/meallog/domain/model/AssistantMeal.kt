package com.solbevio.meallog.domain.model

/**
 * 给助手用的一餐。
 *
 * @property items 餐食条目列表。
 */
data class AssistantMeal(
    val type: String,
    val time: String,
    val items: List<String>,
    val kcalLow: Int? = null,
    val kcalHigh: Int? = null,
)
