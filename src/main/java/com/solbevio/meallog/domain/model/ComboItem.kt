/*
 * One combo food with its portion in grams, cooking and nutrition.
 */
package com.solbevio.meallog.domain.model

data class ComboItem(
    val name: String, val matchedAs: String, val grams: Int,
    val cooking: String, val kcal: Int, val protein: Double
)
