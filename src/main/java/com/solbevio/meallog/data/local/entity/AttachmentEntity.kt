/*
 * Room row for one file attached to a meal, linked by mealId, with nullable local, thumbnail and
 * remote locations, width, height and display order.
 */
package com.solbevio.meallog.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The mealId index serves lookups of a meal's attachments.
 */
@Entity(
    tableName = "attachments",
    indices = [Index("mealId")]
)
data class AttachmentEntity(
    @PrimaryKey val id: String,
    val mealId: String,
    val kind: String,
    val localPath: String?,
    val thumbLocalPath: String?,       // 缩略图本地路径
    val remotePath: String?,
    val blurRemoteUrl: String?,        // 云端模糊图 URL
    val width: Int,
    val height: Int,
    val orderIndex: Int,
)
