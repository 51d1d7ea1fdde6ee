package com.solbevio.meallog.domain.model

/**
 * AI 分析的状态。
 */
enum class AiStatus { NONE, PENDING, DONE, FAILED }
