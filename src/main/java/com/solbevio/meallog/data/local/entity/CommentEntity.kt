/*
 * Room row for one comment on a meal: sender, kind, text, creation time and whether it is the
 * user's own.
 */
package com.solbevio.meallog.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "comments")
data class CommentEntity(
    @PrimaryKey val id: String,
    val mealId: String,
    val fromUserId: String,
    val fromName: String,
    val kind: String,
    val text: String,
    val createdAt: Long,
    val isMine: Boolean,
)
