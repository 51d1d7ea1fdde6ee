/*
 * Three fixed portion sizes, light to heavy, each with a label.
 */
package com.solbevio.meallog.domain.model

/** 分量 */
enum class Portion(val label: String) {
    LIGHT("少"),
    NORMAL("正常"),
    HEAVY("多")
}
