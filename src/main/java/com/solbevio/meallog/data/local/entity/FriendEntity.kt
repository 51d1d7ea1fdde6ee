/*
 * Room row for one friend: handle, nickname, view level, today's count and creation time.
 */
package com.solbevio.meallog.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "friends")
data class FriendEntity(
    @PrimaryKey val id: String,
    val handle: String,
    val nickname: String,
    val viewLevel: String,
    val todayCount: Int,
    val createdAt: Long,
)
