/*
 * Exposes one day's meals as a Flow by delegating straight to the repository's observeDay, which
 * returns only non-deleted meals.
 */
package com.solbevio.meallog.domain.usecase

import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.repository.MealRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

class ObserveDay(
    private val repository: MealRepository,
) {
    operator fun invoke(date: LocalDate): Flow<List<Meal>> = repository.observeDay(date)
}
