/*
 * Integer nutrient interval, where equal bounds stand for a single value.
 */
package com.solbevio.meallog.domain.model

/**
 * 营养数值的区间。单一数值 = low==high。
 */
data class NutrientRange(val low: Int, val high: Int) {
    /** 区间中点。 */
    val mid: Int get() = (low + high) / 2
    /**
     * For example, (200, 200) is false, so its label reads "200".
     */
    val isRange: Boolean get() = high > low

    /** 展示用：单一数值或区间。 */
    val label: String get() = if (isRange) "$low–$high" else "$low"
}
