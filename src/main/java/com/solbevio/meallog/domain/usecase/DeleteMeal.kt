/*
 * Soft-deletes a meal by handing its id to the repository's soft delete.
 */
package com.solbevio.meallog.domain.usecase

import com.solbevio.meallog.core.Clock
import com.solbevio.meallog.domain.repository.MealRepository

class DeleteMeal(
    private val repository: MealRepository,
    private val clock: Clock,
) {
    suspend operator fun invoke(mealId: String) {
        repository.softDelete(mealId)
    }
}
