/*
 * Maps a local time of day to a meal type using MealWindows boundaries, and maps a type back to
 * the start of its window. The when-chain checks boundaries in rising order, so it relies on them
 * increasing from breakfast to late night.
 */
package com.solbevio.meallog.domain.policy

import com.solbevio.meallog.domain.model.MealType
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * 按餐点时间段判定餐类型。
 */
class MealTypeResolver(private val windows: MealWindows = MealWindows()) {

    /** 按本地时间段判定餐类型。 */
    fun resolve(time: LocalTime): MealType = when {
        // Early-morning times wrap to the previous night: with defaults, 03:00 is before 05:00 and
        // resolves to LATE_NIGHT.
        time < windows.breakfastStart -> MealType.LATE_NIGHT
        time < windows.lunchStart -> MealType.BREAKFAST
        time < windows.snackStart -> MealType.LUNCH
        // With snack disabled, 15:00 falls in the snack span but returns LUNCH.
        time < windows.dinnerStart -> if (windows.snackEnabled) MealType.SNACK else MealType.LUNCH
        time < windows.lateNightStart -> MealType.DINNER
        else -> MealType.LATE_NIGHT
    }

    /** 便捷重载：从 UTC 时间戳 + 时区取本地时间。 */
    fun resolveAt(eatenAt: Instant, zone: ZoneId): MealType =
        resolve(LocalDateTime.ofInstant(eatenAt, zone).toLocalTime())

    /** 返回该餐时间段的起点。 */
    fun defaultTimeFor(type: MealType): LocalTime = when (type) {
        MealType.BREAKFAST -> windows.breakfastStart
        MealType.LUNCH -> windows.lunchStart
        MealType.SNACK -> windows.snackStart
        MealType.DINNER -> windows.dinnerStart
        MealType.LATE_NIGHT -> windows.lateNightStart
    }

    /** 未启用加餐时不含加餐。 */
    fun visibleTypes(): List<MealType> =
        if (windows.snackEnabled) MealType.withSnackOrder else MealType.defaultOrder
}
