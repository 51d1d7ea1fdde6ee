package com.solbevio.meallog.domain.model

import java.time.Instant

/** 单向关联：follower 查看 followee。 */
data class Relation(
    val id: String,
    val followerId: String,
    val followeeId: String,
    val viewLevel: Visibility = Visibility.VAGUE,
    val createdAt: Instant,
)
