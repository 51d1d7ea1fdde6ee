/*
 * Fixed set of after-meal moods, each carrying a display label.
 */
package com.solbevio.meallog.domain.model

/** 饭后情绪 */
enum class Mood(val label: String) {
    GREAT("太好吃了"),
    GOOD("吃得好"),
    MEH("随便对付"),
    STUFFED("吃撑了"),
    NO_APPETITE("没胃口")
}
