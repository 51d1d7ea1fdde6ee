package com.solbevio.meallog.domain.model

/**
 * 한 영양 성분의 현재 값 vs 목표 값.
 */
data class MealDelta(
    val key: String,
    val label: String,
    val actual: Int,
    val target: Int,
    val pct: Int,        // 목표 대비 백분율
    val level: String,
)
