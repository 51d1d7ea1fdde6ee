/*
 * Converts Room rows for meals and attachments into domain models and back. Enums are stored as
 * their constant names, instants as epoch milliseconds and the local date as ISO text. On the read
 * path, unknown or null enum names fall back to a default or to null. AI labels are packed into
 * one column joined by LABEL_SEP.
 */
package com.solbevio.meallog.data.local

import com.solbevio.meallog.data.local.entity.AttachmentEntity
import com.solbevio.meallog.data.local.entity.MealEntity
import com.solbevio.meallog.data.local.entity.MealWithAttachments
import com.solbevio.meallog.domain.model.AiStatus
import com.solbevio.meallog.domain.model.Attachment
import com.solbevio.meallog.domain.model.AttachmentKind
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealDetail
import com.solbevio.meallog.domain.model.MealSource
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.Mood
import com.solbevio.meallog.domain.model.Portion
import com.solbevio.meallog.domain.model.Scene
import com.solbevio.meallog.domain.model.SyncState
import com.solbevio.meallog.domain.model.Visibility
import java.time.Instant
import java.time.LocalDate

/**
 * Looks up the constant by its exact name; enumValueOf throws on an unknown name, runCatching
 * absorbs that, and both null and an unknown name such as "BRUNCH" give the fallback.
 */
private inline fun <reified T : Enum<T>> String?.toEnumOr(fallback: T): T =
    if (this == null) fallback else runCatching { enumValueOf<T>(this) }.getOrDefault(fallback)

/**
 * Same lookup as toEnumOr, but an absent or unknown name yields null, for the optional fields.
 */
private inline fun <reified T : Enum<T>> String?.toEnumOrNull(): T? =
    if (this == null) null else runCatching { enumValueOf<T>(this) }.getOrNull()

private const val LABEL_SEP = '\u001F' // unit separator, safe delimiter for free text

/**
 * Builds a Meal from one meal row and its attachment rows. Defaults are type LUNCH, source CAMERA,
 * visibility VAGUE, aiStatus NONE and syncState LOCAL_ONLY, while mood, portion and scene become
 * null. The date is not guarded, so LocalDate.parse throws on malformed text. Attachments are
 * ordered by orderIndex, and sortedBy is stable, so ties keep their row order. A null aiLabels
 * column gives an empty list, and empty segments, as between two adjacent separators, are dropped.
 */
fun MealWithAttachments.toDomain(): Meal = Meal(
    id = meal.id,
    ownerId = meal.ownerId,
    type = meal.type.toEnumOr(MealType.LUNCH),
    eatenAt = Instant.ofEpochMilli(meal.eatenAt),
    localDate = LocalDate.parse(meal.localDate),
    tzOffsetMinutes = meal.tzOffsetMinutes,
    source = meal.source.toEnumOr(MealSource.CAMERA),
    visibility = meal.visibility.toEnumOr(Visibility.VAGUE),
    mood = meal.mood.toEnumOrNull<Mood>(),
    detail = MealDetail(
        note = meal.note,
        portion = meal.portion.toEnumOrNull<Portion>(),
        scene = meal.scene.toEnumOrNull<Scene>(),
    ),
    attachments = attachments.sortedBy { it.orderIndex }.map { it.toDomain() },
    aiLabels = meal.aiLabels?.split(LABEL_SEP)?.filter { it.isNotBlank() } ?: emptyList(),
    aiStatus = meal.aiStatus.toEnumOr(AiStatus.NONE),
    syncState = meal.syncState.toEnumOr(SyncState.LOCAL_ONLY),
    createdAt = Instant.ofEpochMilli(meal.createdAt),
    updatedAt = Instant.ofEpochMilli(meal.updatedAt),
    deletedAt = meal.deletedAt?.let { Instant.ofEpochMilli(it) },
)

/**
 * Copies an attachment row as-is, except that an unknown or null kind becomes IMAGE.
 */
fun AttachmentEntity.toDomain(): Attachment = Attachment(
    id = id,
    mealId = mealId,
    kind = kind.toEnumOr(AttachmentKind.IMAGE),
    localPath = localPath,
    thumbLocalPath = thumbLocalPath,
    remotePath = remotePath,
    blurRemoteUrl = blurRemoteUrl,
    width = width,
    height = height,
    orderIndex = orderIndex,
)

/**
 * Inverse of the meal read: enums are stored by name, the date as yyyy-MM-dd and instants as
 * milliseconds, which drops any sub-millisecond part. An empty label list is stored as null, which
 * reads back as an empty list.
 */
fun Meal.toEntity(): MealEntity = MealEntity(
    id = id,
    ownerId = ownerId,
    type = type.name,
    eatenAt = eatenAt.toEpochMilli(),
    localDate = localDate.toString(),
    tzOffsetMinutes = tzOffsetMinutes,
    source = source.name,
    visibility = visibility.name,
    mood = mood?.name,
    note = detail.note,
    portion = detail.portion?.name,
    scene = detail.scene?.name,
    aiLabels = aiLabels.takeIf { it.isNotEmpty() }?.joinToString(LABEL_SEP.toString()),
    aiStatus = aiStatus.name,
    syncState = syncState.name,
    createdAt = createdAt.toEpochMilli(),
    updatedAt = updatedAt.toEpochMilli(),
    deletedAt = deletedAt?.toEpochMilli(),
)

fun Attachment.toEntity(): AttachmentEntity = AttachmentEntity(
    id = id,
    mealId = mealId,
    kind = kind.name,
    localPath = localPath,
    thumbLocalPath = thumbLocalPath,
    remotePath = remotePath,
    blurRemoteUrl = blurRemoteUrl,
    width = width,
    height = height,
    orderIndex = orderIndex,
)
