package com.solbevio.meallog.core

/**
 * 服务地址。登录/数据/存储、营养教练和助手三个服务共用一个地址，默认是本机上的替身服务
 * （stubs/server.py）；运行和测试可用系统属性 meallog.api 改指向。
 */
object ApiConfig {
    const val DEFAULT_BASE_URL = "http://127.0.0.1:8765"

    /** Read on every call, so a run or test can point the app elsewhere before its first request. */
    val baseUrl: String get() = (System.getProperty("meallog.api") ?: DEFAULT_BASE_URL).trimEnd('/')

    /** 账号 ID → 登录用的邮箱。 */
    fun emailOf(handle: String): String = "${handle.trim().lowercase()}@meallog.local"

    /** 存储里一个对象的公开地址。 */
    fun storageUrl(path: String): String = "$baseUrl/storage/v1/object/public/$path"
}
