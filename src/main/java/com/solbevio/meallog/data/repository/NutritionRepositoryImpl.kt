/*
 * Adapts NutritionDao to the domain NutritionRepository, converting rows to MealNutrition on reads
 * and back to entities on writes; date lookups pass the date as ISO text (yyyy-MM-dd) and emit a
 * fresh map on every DAO update.
 */
package com.solbevio.meallog.data.repository

import com.solbevio.meallog.data.local.toDomain
import com.solbevio.meallog.data.local.toEntity
import com.solbevio.meallog.data.local.dao.NutritionDao
import com.solbevio.meallog.domain.model.MealNutrition
import com.solbevio.meallog.domain.repository.NutritionRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class NutritionRepositoryImpl(
    private val dao: NutritionDao,
) : NutritionRepository {

    /**
     * If two rows share a key, associate keeps the later row, so the map never holds duplicates.
     */
    override fun observeByDate(date: LocalDate): Flow<Map<String, MealNutrition>> =
        dao.observeByDate(date.toString()).map { rows ->
            rows.associate { it.key to it.toDomain() }
        }

    override suspend fun get(key: String): MealNutrition? =
        dao.get(key)?.toDomain()

    override suspend fun save(nutrition: MealNutrition) {
        dao.upsert(nutrition.toEntity())
    }

    override suspend fun remove(key: String) {
        dao.delete(key)
    }
}
