package com.solbevio.meallog.data.local.entity

import androidx.room.Embedded
import androidx.room.Relation

/** Room relation: a meal with its attachments. */
data class MealWithAttachments(
    @Embedded val meal: MealEntity,
    @Relation(parentColumn = "id", entityColumn = "mealId")
    val attachments: List<AttachmentEntity>,
)
