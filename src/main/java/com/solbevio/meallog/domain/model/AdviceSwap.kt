package com.solbevio.meallog.domain.model

/**
 * 一条「换 → 理由」替换建议。
 * @property from 原来的选择
 * @property to 换成
 * @property why 为什么换
 */
data class AdviceSwap(val from: String, val to: String, val why: String)
