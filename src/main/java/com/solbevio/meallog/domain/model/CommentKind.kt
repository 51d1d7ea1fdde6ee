/*
 * Three comment kinds, each paired with a fixed Chinese label.
 */
package com.solbevio.meallog.domain.model

enum class CommentKind(val label: String) { ROAST("锐评"), ENCOURAGE("鼓励"), WATCH("监督") }
