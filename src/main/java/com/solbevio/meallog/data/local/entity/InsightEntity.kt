/*
 * Room table of insights; mealId is nullable, so an insight need not belong to a meal.
 */
package com.solbevio.meallog.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index leads with createdAt, so it serves lookups or ordering by createdAt, but not lookups
 * by mealId alone.
 */
@Entity(tableName = "insights", indices = [Index("createdAt", "mealId")])
data class InsightEntity(
    @PrimaryKey val id: String,
    val mealId: String?,
    val title: String,
    val body: String,
    val score: Int?,
    val tags: String,
    val createdAt: Long,
)
