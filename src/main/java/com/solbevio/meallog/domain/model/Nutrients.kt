/*
 * Bundles calorie and macronutrient ranges into one value, and also provides a shared all-zero
 * instance.
 */
package com.solbevio.meallog.domain.model

/**
 * 一组营养数值：kcal 为热量，protein/fat/carb 为蛋白质/脂肪/碳水的克数。
 */
data class Nutrients(
    val kcal: NutrientRange,
    val protein: NutrientRange,
    val fat: NutrientRange,
    val carb: NutrientRange,
) {
    companion object {
        /**
         * Every range here is (0, 0), so each label reads "0".
         */
        val ZERO = Nutrients(
            NutrientRange(0, 0), NutrientRange(0, 0),
            NutrientRange(0, 0), NutrientRange(0, 0),
        )
    }
}
