package com.solbevio.meallog.domain.ai

import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealInsight
import com.solbevio.meallog.domain.model.MealType
import java.time.LocalDate

/**
 * Each call returns one insight: for a meal, a day, or one meal type (none for a day or type
 * without meals).
 */
interface MealAnalyst {
    suspend fun analyzeMeal(meal: Meal): MealInsight

    suspend fun analyzeDay(date: LocalDate, meals: List<Meal>): MealInsight?

    suspend fun analyzeMealGroup(date: LocalDate, type: MealType, meals: List<Meal>): MealInsight?
}
