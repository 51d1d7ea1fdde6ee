package com.solbevio.meallog.domain.model

/** 推荐候选的食物条目：整份营养与每100克营养。 */
data class FoodRec(
    val name: String,          // 展示名
    val matchedAs: String,     // 内部匹配用的营养规范名
    val note: String,          // 备注，展示用
    val grams: Int,            // 整份重量（克）
    val servingKcal: Int,      // 整份热量（千卡）
    val servingProtein: Double, // 整份蛋白质（克）
    val per100Kcal: Int,       // 每100克热量（千卡）
    val per100Protein: Double, // 每100克蛋白（g）
    val per100Fat: Double,     // 每100克脂肪（g）
    val per100Carb: Double,    // 每100克碳水（g）
)
