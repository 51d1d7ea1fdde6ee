/*
 * Holds one question tied to a named field, with its label and options.
 */
package com.solbevio.meallog.domain.model

data class CoachQuestion(
    val field: String,
    val fieldLabel: String,
    val q: String,
    val why: String,
    val options: List<FieldOption>,
)
