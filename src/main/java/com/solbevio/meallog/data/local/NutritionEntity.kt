/*
 * Defines one Room row of the "nutrition" table, keyed by a unique string, holding paired low and
 * high integers for calories and each macronutrient, with nested data flattened into String
 * columns.
 */
package com.solbevio.meallog.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Each constructor property becomes a column; only the four target values are nullable, so a row
 * may omit them.
 */
@Entity(tableName = "nutrition")
data class NutritionEntity(
    @PrimaryKey val key: String,
    val isGroup: Boolean,
    val dish: String,
    val confidence: String,
    val kcalLow: Int,
    val kcalHigh: Int,
    val proteinLow: Int,
    val proteinHigh: Int,
    val fatLow: Int,
    val fatHigh: Int,
    val carbLow: Int,
    val carbHigh: Int,
    val itemsJson: String,
    val unresolvedJson: String,
    val verdict: String,
    val verdictLabel: String,
    val verdictTone: String,
    val deltasJson: String,
    val adviceSummary: String,
    val adviceTipsJson: String,
    val adviceSwapsJson: String,
    val targetKcal: Int?,
    val targetProtein: Int?,
    val targetFat: Int?,
    val targetCarb: Int?,
    val count: Int,
    val analyzedAt: Long
)
