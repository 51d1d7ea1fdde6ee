/*
 * Groups four integer nutrition targets: kcal, protein, fat and carb.
 */
package com.solbevio.meallog.domain.model

data class AssistantTargets(
    val kcal: Int,
    val protein: Int,
    val fat: Int,
    val carb: Int,
)
