package com.solbevio.meallog.domain.model

/**
 * 营养估算结果的一项：某道菜 + 营养量。
 */
data class NutritionItem(
    val name: String,
    val matchedAs: String,
    val cooking: String,
    val grams: NutrientRange,
    val kcal: NutrientRange,
    val protein: NutrientRange,
    val fat: NutrientRange,
    val carb: NutrientRange,
    /** 营养密度档，默认为空 */
    val tier: String = "",
    /**
     * 数值来源：
     *  - "table"：本地蓝本（默认）。
     *  - "model"：模型估算（标"估"）。
     */
    val source: String = "table",
) {
    /** 是否为模型估算（用于标记"估"）。 */
    val isEstimated: Boolean get() = source == "model"
}
