package com.solbevio.meallog.domain.model

import java.time.Instant

/**
 * 한 끼에 달린 반응 — 이모지 또는 한 줄 메모.
 */
data class MealComment(
    val id: String,
    val mealId: String,
    val fromUserId: String,   // 남긴 사람
    val fromName: String,
    val kind: CommentKind,
    val text: String,
    val createdAt: Instant,
    val isMine: Boolean = false,
)
