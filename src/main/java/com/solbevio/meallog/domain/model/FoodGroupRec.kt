package com.solbevio.meallog.domain.model

/** 推荐食物的一组：分组 key、展示标签与组内条目。 */
data class FoodGroupRec(
    val key: String,
    val label: String,
    val items: List<FoodRec>,
)
