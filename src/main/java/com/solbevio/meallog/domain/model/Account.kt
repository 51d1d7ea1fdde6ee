package com.solbevio.meallog.domain.model

/**
 * 登录账号。
 */
data class Account(val id: String, val handle: String, val nickname: String)
