/*
 * Totals for one date: energy, number of meals and whole-gram protein.
 */
package com.solbevio.meallog.domain.model

data class DayStat(val date: String, val kcal: Int, val meals: Int, val protein: Int)
