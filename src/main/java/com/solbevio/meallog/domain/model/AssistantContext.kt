package com.solbevio.meallog.domain.model

/**
 * 助手用的上下文：昵称、目标、今天和最近几天的数据。
 */
data class AssistantContext(
    val nickname: String?,
    val targets: AssistantTargets?,
    val today: AssistantDay,
    val recent: List<AssistantDay>,
)
