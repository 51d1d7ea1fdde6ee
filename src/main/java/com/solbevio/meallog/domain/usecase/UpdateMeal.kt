/*
 * Returns null, without calling the transform or saving, when no meal has the given id.
 */
package com.solbevio.meallog.domain.usecase

import com.solbevio.meallog.core.Clock
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.repository.MealRepository

/** 读出当前 meal → transform → 写回（自动盖新的 updatedAt）。 */
class UpdateMeal(
    private val repository: MealRepository,
    private val clock: Clock
) {
    suspend operator fun invoke(mealId: String, transform: (Meal) -> Meal): Meal? {
        val current = repository.getById(mealId) ?: return null
        // Stamping after the transform means any updatedAt the transform sets is overwritten.
        val updated = transform(current).copy(updatedAt = clock.now())
        repository.save(updated)
        return updated
    }
}
