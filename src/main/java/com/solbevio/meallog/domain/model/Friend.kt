/*
 * Immutable friend record pairing a visibility level with an integer count named todayCount.
 */
package com.solbevio.meallog.domain.model

data class Friend(
    val id: String,
    val handle: String,
    val nickname: String,
    val viewLevel: Visibility,
    val todayCount: Int,
)
