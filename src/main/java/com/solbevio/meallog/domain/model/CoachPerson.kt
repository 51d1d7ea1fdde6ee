/*
 * Bundles a person's id, name, raw profile JSON and targets; the field lists and model default to
 * empty.
 */
package com.solbevio.meallog.domain.model

data class CoachPerson(
    val personId: String,
    val name: String,
    val profileJson: String,
    val targets: CoachTargets,
    val missing: List<CoachField> = emptyList(),
    val fields: List<CoachField> = emptyList(),
    val model: String = "",
)
