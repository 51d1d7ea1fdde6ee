/*
 * Lists visibility levels, each carrying a Chinese display label string.
 */
package com.solbevio.meallog.domain.model

/**
 * 可见性。
 */
enum class Visibility(val label: String) {
    PRIVATE("私房"),
    VAGUE("朦胧"),
    OPEN("一起"),
}
