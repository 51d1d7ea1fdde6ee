package com.solbevio.meallog.domain.model

import java.time.Instant

/** 一条业务评论。 */
data class RemoteComment(
    val id: String,
    val mealId: String,
    val fromHandle: String,
    val fromNickname: String,
    val kind: CommentKind,
    val text: String,
    val createdAt: Instant,
)
