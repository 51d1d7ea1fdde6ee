/*
 * Immutable insight record whose mealId and score are nullable, stamped with its creation Instant.
 */
package com.solbevio.meallog.domain.model

import java.time.Instant

data class MealInsight(
    val id: String,
    val mealId: String?,
    val title: String,
    val body: String,
    val score: Int?,
    val tags: List<String>,
    val createdAt: Instant,
)
