/*
 * Immutable record of one meal in a feed, with nullable mood and photo URL.
 */
package com.solbevio.meallog.domain.model

import java.time.Instant

data class FeedItem(
    val mealId: String,
    val handle: String,
    val nickname: String,
    val type: MealType,
    val eatenAt: Instant,
    val mood: Mood?,
    val photoUrl: String?,
    val clear: Boolean,
)
