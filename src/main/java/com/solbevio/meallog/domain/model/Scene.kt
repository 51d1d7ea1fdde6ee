/*
 * Lists meal scenes, each paired with a Chinese display label.
 */
package com.solbevio.meallog.domain.model

/**
 * 餐饮场景。
 */
enum class Scene(val label: String) {
    HOME("家里做"),
    TAKEOUT("外卖"),
    DINE_IN("堂食"),
    OTHER("别的"),
}
