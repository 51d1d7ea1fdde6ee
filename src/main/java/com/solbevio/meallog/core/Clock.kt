package com.solbevio.meallog.core

import java.time.Instant

/** 时间来源。 */
interface Clock {
    fun now(): Instant
}

/** 系统时钟。 */
object SystemClock : Clock {
    override fun now(): Instant = Instant.now()
}
