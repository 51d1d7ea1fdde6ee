package com.solbevio.meallog.domain.model

/** 一次登录会话。token 是访问凭证，account 是当前用户。 */
data class Session(
    val token: String,
    val account: Account,
)
