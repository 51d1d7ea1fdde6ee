package com.solbevio.meallog.core

import java.util.UUID

/** 本地记录的 id 来源。 */
interface IdGenerator {
    fun newId(): String
}

/** 随机 UUID。 */
object UuidGenerator : IdGenerator {
    override fun newId(): String = UUID.randomUUID().toString()
}
