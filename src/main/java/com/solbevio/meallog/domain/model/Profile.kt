package com.solbevio.meallog.domain.model

/** 公开个人页。无好友数 / 点赞暴露。 */
data class Profile(
    val id: String,
    /** 可公开引用的 ID。 */
    val handle: String,
    val nickname: String,
    val bio: String? = null,
)
