/*
 * Declares meal storage: reactive day and month queries, lookups by id or by date and meal type,
 * upsert saving, soft deletion and attachment removal.
 */
package com.solbevio.meallog.domain.repository

import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealType
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

interface MealRepository {

    /** 某天的非删除餐. */
    fun observeDay(date: LocalDate): Flow<List<Meal>>

    /** 指定"YYYY-MM"月有记录的本地日期集合, 日历方格染色用. */
    fun observeDatesWithMeals(monthPrefix: String): Flow<Set<LocalDate>>

    /** 指定"YYYY-MM"月的非删除餐数. */
    fun observeMealCountInMonth(monthPrefix: String): Flow<Int>

    suspend fun getById(id: String): Meal?

    /** 按日期+分餐取最新一条未删除餐 — 归一合并的「合并到哪顿」用. */
    suspend fun getLatestByDateAndType(date: LocalDate, type: MealType): Meal?

    /** upsert (by id). 删除只用 [softDelete]. */
    suspend fun save(meal: Meal)

    /**
     * Marks the meal deleted instead of erasing it; the day and month queries return only
     * non-deleted meals.
     */
    suspend fun softDelete(id: String)

    /** 移除餐的一张图. */
    suspend fun deleteAttachment(attachmentId: String)
}
