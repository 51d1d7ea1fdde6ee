package com.solbevio.meallog.domain.repository

import com.solbevio.meallog.domain.model.MealNutrition
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

/**
 * Single-meal and merged-group entries share one key space, so a group key must never equal a
 * mealId.
 */
interface NutritionRepository {

    /** 按 key 查缓存营养. key = 单餐 mealId / 合并组 key. */
    suspend fun get(key: String): MealNutrition?

    /** save = upsert: 计算/重算 一律覆盖. */
    suspend fun save(nutrition: MealNutrition)

    /** 丢弃 [key] 对应的营养缓存. */
    suspend fun remove(key: String)

    /**
     * 当日营养缓存, key=mealId(单餐)/合并组 key, 一次返齐.
     */
    fun observeByDate(date: LocalDate): Flow<Map<String, MealNutrition>>
}
