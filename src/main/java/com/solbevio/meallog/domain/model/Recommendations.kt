package com.solbevio.meallog.domain.model

/**
 * 推荐结果：食物组推荐、搭配推荐与提示。
 */
data class Recommendations(
    val groups: List<FoodGroupRec> = emptyList(),
    val combos: List<ComboRec> = emptyList(),
    val warnings: List<String> = emptyList(),
)
