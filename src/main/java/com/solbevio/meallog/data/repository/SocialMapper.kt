/*
 * Converts stored friend, comment and insight records into domain models, and insights back into
 * records. Enum values are stored by name and fall back to a default when the name is not
 * recognized, timestamps are kept as epoch milliseconds, and insight tags are kept as one
 * comma-joined string.
 */
package com.solbevio.meallog.data.repository

import com.solbevio.meallog.data.local.entity.CommentEntity
import com.solbevio.meallog.data.local.entity.FriendEntity
import com.solbevio.meallog.data.local.entity.InsightEntity
import com.solbevio.meallog.domain.model.CommentKind
import com.solbevio.meallog.domain.model.Friend
import com.solbevio.meallog.domain.model.MealComment
import com.solbevio.meallog.domain.model.MealInsight
import com.solbevio.meallog.domain.model.Visibility
import java.time.Instant

internal fun FriendEntity.toDomain(): Friend = Friend(
    id = id,
    handle = handle,
    nickname = nickname,
    viewLevel = runCatching { Visibility.valueOf(viewLevel) }.getOrDefault(Visibility.VAGUE),
    todayCount = todayCount,
)

internal fun CommentEntity.toDomain(): MealComment = MealComment(
    id = id,
    mealId = mealId,
    fromUserId = fromUserId,
    fromName = fromName,
    kind = runCatching { CommentKind.valueOf(kind) }.getOrDefault(CommentKind.ENCOURAGE),
    text = text,
    createdAt = Instant.ofEpochMilli(createdAt),
    isMine = isMine,
)

internal fun InsightEntity.toDomain(): MealInsight = MealInsight(
    id = id,
    mealId = mealId,
    title = title,
    body = body,
    score = score,
    tags = tags.split(",").filter { it.isNotBlank() },
    createdAt = Instant.ofEpochMilli(createdAt),
)

fun MealInsight.toEntity(): InsightEntity = InsightEntity(
    id = id,
    mealId = mealId,
    title = title,
    body = body,
    score = score,
    tags = tags.joinToString(","),
    createdAt = createdAt.toEpochMilli(),
)
