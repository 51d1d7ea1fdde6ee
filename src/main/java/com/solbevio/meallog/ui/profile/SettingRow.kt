package com.solbevio.meallog.ui.profile

/** 一行设置条目：字段名、值、以及是否还没做完标记。 */
internal data class SettingRow(
    val label: String,
    val value: String = "",
    val notReady: Boolean = false,
    val onClick: (() -> Unit)? = null,
)
