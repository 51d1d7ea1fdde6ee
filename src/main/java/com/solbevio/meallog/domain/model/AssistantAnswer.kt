package com.solbevio.meallog.domain.model

/**
 * 饮食助手的一条回答。
 *
 * @property kind 回答类别，默认 "other"
 * @property headline 一句话结论（可为空）
 * @property body 正文
 * @property tips 贴士 / 建议
 * @property items 单条热量明细：名称 + 热量区间 + source
 * @property elapsedMs 耗时（毫秒）
 */
data class AssistantAnswer(
    val kind: String = "other",
    val headline: String? = null,
    val body: String = "",
    val tips: List<String> = emptyList(),
    val items: List<AssistantItem> = emptyList(),
    val elapsedMs: Long = 0,
)
