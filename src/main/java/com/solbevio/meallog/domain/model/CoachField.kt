package com.solbevio.meallog.domain.model

/**
 * coach 表单字段定义；min/max 为可选取值范围。
 */
data class CoachField(
    val key: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val unit: String? = null,
    val min: Double? = null,
    val max: Double? = null,
    val options: List<FieldOption> = emptyList(),
)
