/*
 * Builds the assistant's snapshot of the user's eating. build takes today's date in the system
 * zone, reads the nickname and coach targets, then calls buildDay once for today with meal details
 * and once for each of the previous RECENT_DAYS days with totals only. buildDay takes the first
 * emission of the day's meal flow and nutrition map, joins them by meal id, and sums the calorie
 * ranges.
 */
package com.solbevio.meallog.data.assistant

import com.solbevio.meallog.core.Clock
import com.solbevio.meallog.domain.model.Account
import com.solbevio.meallog.domain.model.AssistantContext
import com.solbevio.meallog.domain.model.AssistantDay
import com.solbevio.meallog.domain.model.AssistantMeal
import com.solbevio.meallog.domain.model.AssistantTargets
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealNutrition
import com.solbevio.meallog.domain.repository.CoachRepository
import com.solbevio.meallog.domain.repository.MealRepository
import com.solbevio.meallog.domain.repository.NutritionRepository
import kotlinx.coroutines.flow.first
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 组装助手上下文快照：昵称来自账户，目标来自 Coach，饮食从饮餐与营养数据读。
 * 某一步失败只让该字段回退，不抛错影响整体。
 */
class AssistantContextBuilder(
    private val mealRepository: MealRepository,
    private val nutritionRepository: NutritionRepository,
    private val coachRepository: CoachRepository,
    private val clock: Clock,
    private val accountProvider: () -> Account?,
) {
    suspend fun build(): AssistantContext {
        val today = clock.now().atZone(ZoneId.systemDefault()).toLocalDate()
        val nickname = runCatching { accountProvider()?.nickname }.getOrNull()
        // getOrThrow turns a failed result into an exception that runCatching catches, so a failed
        // coach lookup leaves both person and targets null.
        val person = runCatching { coachRepository.me().getOrThrow() }.getOrNull()
        val targets = person?.targets?.let {
            AssistantTargets(kcal = it.kcal, protein = it.protein, fat = it.fat, carb = it.carb)
        }
        val todayBlock = buildDay(today, includeMeals = true)
        // Counts back from today. With RECENT_DAYS = 3 and today the 10th, recent holds the 9th,
        // 8th and 7th, newest first.
        val recent = (1..RECENT_DAYS).map { ago ->
            buildDay(today.minusDays(ago), includeMeals = false)
        }
        return AssistantContext(
            nickname = nickname,
            targets = targets,
            today = todayBlock,
            recent = recent,
        )
    }

    private suspend fun buildDay(date: LocalDate, includeMeals: Boolean): AssistantDay {
        val meals = runCatching { mealRepository.observeDay(date).first() }
            .getOrDefault(emptyList())
            .sortedBy { it.eatenAt }
        val nutritionByMeal = runCatching { nutritionRepository.observeByDate(date).first() }
            .getOrDefault(emptyMap())

        var low = 0
        var high = 0
        var pending = 0
        val assistantMeals = ArrayList<AssistantMeal>(meals.size)
        for (meal in meals) {
            // A meal without a nutrition entry counts toward mealsWithoutNutrition and adds
            // nothing to low or high, so the totals cover only meals that have nutrition.
            val nutrition = nutritionByMeal[meal.id]
            if (nutrition == null) pending++ else {
                low += nutrition.total.kcal.low
                high += nutrition.total.kcal.high
            }
            // The cap only limits the listed meals. With 15 meals, 12 are listed, but mealsCount is
            // 15 and the kcal totals cover all 15.
            if (includeMeals && assistantMeals.size < MAX_TODAY_MEALS) {
                assistantMeals.add(meal.toAssistantMeal(nutrition))
            }
        }
        return AssistantDay(
            date = date,
            meals = assistantMeals,
            kcalLow = low,
            kcalHigh = high,
            mealsWithoutNutrition = pending,
            mealsCount = meals.size,
        )
    }

    private fun Meal.toAssistantMeal(
        nutrition: MealNutrition?,
    ): AssistantMeal = AssistantMeal(
        type = type.label,
        time = TIME_FORMAT.format(eatenAt.atZone(ZoneId.systemDefault())),
        items = nutrition?.items?.map { it.name }?.filter { it.isNotBlank() } ?: aiLabels,
        kcalLow = nutrition?.total?.kcal?.low,
        kcalHigh = nutrition?.total?.kcal?.high,
    )

    private companion object {
        const val RECENT_DAYS = 3L
        const val MAX_TODAY_MEALS = 12
        val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    }
}
