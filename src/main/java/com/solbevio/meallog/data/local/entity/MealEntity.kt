/*
 * Room row for one meal, with string and Long columns and nullable columns for optional details.
 */
package com.solbevio.meallog.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * These are two separate single-column indexes, so a filter on localDate or on deletedAt alone can
 * each use its own index.
 */
@Entity(tableName = "meals", indices = [Index("localDate"), Index("deletedAt")])
data class MealEntity(
    @PrimaryKey val id: String,
    val ownerId: String,
    val type: String,
    val eatenAt: Long,
    val localDate: String,
    val tzOffsetMinutes: Int,
    val source: String,
    val visibility: String,
    val mood: String?,
    val note: String?,
    val portion: String?,
    val scene: String?,
    val aiLabels: String?,
    val aiStatus: String,
    val syncState: String,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?,
)
