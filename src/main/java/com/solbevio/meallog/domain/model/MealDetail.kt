/*
 * Holds a meal's optional note, portion and scene, each defaulting to null.
 */
package com.solbevio.meallog.domain.model

data class MealDetail(
    val note: String? = null,
    val portion: Portion? = null,
    val scene: Scene? = null,
)
