package com.solbevio.meallog.domain.model

/** 一个字段可选值；valueJson 为该选项对应的 JSON 值 */
data class FieldOption(val label: String, val valueJson: String)
