/*
 * Adapts the MealDao to the MealRepository interface, turning dates and meal types into the
 * strings the DAO queries by and mapping stored entities back into domain Meals. DAO flows are
 * mapped on each emission, so observers get fresh domain lists.
 */
package com.solbevio.meallog.data.repository

import com.solbevio.meallog.core.Clock
import com.solbevio.meallog.data.local.dao.MealDao
import com.solbevio.meallog.data.local.toDomain
import com.solbevio.meallog.data.local.toEntity
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.repository.MealRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class MealRepositoryImpl(
    private val dao: MealDao,
    private val clock: Clock,
) : MealRepository {

    /**
     * LocalDate.toString yields ISO yyyy-MM-dd text, so stored dates must use that format to
     * match.
     */
    override fun observeDay(date: LocalDate): Flow<List<Meal>> =
        dao.observeByDate(date.toString()).map { list ->
            list.map { it.toDomain() }
        }

    override suspend fun getById(id: String): Meal? =
        dao.getById(id)?.toDomain()

    /**
     * The type is matched by enum constant name, so renaming a MealType constant stops older rows
     * matching.
     */
    override suspend fun getLatestByDateAndType(date: LocalDate, type: MealType): Meal? =
        dao.getLatestByDateAndType(date.toString(), type.name)?.toDomain()

    override suspend fun save(meal: Meal) {
        dao.saveMealWithAttachments(
            meal.toEntity(),
            meal.attachments.map { it.toEntity() },
        )
    }

    override suspend fun softDelete(id: String) {
        // The deletion time is passed as epoch milliseconds from the injected clock.
        dao.softDelete(id, clock.now().toEpochMilli())
    }

    override suspend fun deleteAttachment(attachmentId: String) {
        dao.deleteAttachment(attachmentId)
    }

    /**
     * Strings that fail to parse are dropped rather than failing the flow, and the Set removes
     * duplicate dates.
     */
    override fun observeDatesWithMeals(monthPrefix: String): Flow<Set<LocalDate>> =
        dao.observeDatesWithMeals(monthPrefix).map { rawDates ->
            rawDates.mapNotNull { raw -> parseDate(raw) }.toSet()
        }

    override fun observeMealCountInMonth(monthPrefix: String): Flow<Int> =
        dao.observeMealCountInMonth(monthPrefix)

    // Returns null for strings that are not valid ISO dates.
    private fun parseDate(raw: String): LocalDate? = runCatching { LocalDate.parse(raw) }.getOrNull()
}
