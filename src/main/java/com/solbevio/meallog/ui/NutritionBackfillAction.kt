/*
 * Lets a caller run the container's nutrition backfill as a suspend function of a CoroutineScope
 * without handling any failure.
 */
package com.solbevio.meallog.ui

import com.solbevio.meallog.di.AppContainer
import kotlinx.coroutines.CoroutineScope

/** 批量补算营养；结果和异常都被丢弃。 */
class NutritionBackfillAction(private val container: AppContainer) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { container.nutritionAnalyzer.backfill() }
    }
}
