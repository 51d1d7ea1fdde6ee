/*
 * Converts the SocialDao's friend, comment and insight rows to domain models, and applies the
 * local rules for writing them. Friend and comment reads are Flows mapped row by row, so each DAO
 * emission becomes a new domain list. Every handle passes through normalize before it is searched
 * or stored, so "@Bob " and "bob" resolve to the same key. Group insights use the meal-insight
 * lookup, with a built string key in place of a meal id.
 */
package com.solbevio.meallog.data.repository

import com.solbevio.meallog.core.Clock
import com.solbevio.meallog.core.IdGenerator
import com.solbevio.meallog.data.local.dao.SocialDao
import com.solbevio.meallog.data.local.entity.CommentEntity
import com.solbevio.meallog.data.local.entity.FriendEntity
import com.solbevio.meallog.domain.model.CommentKind
import com.solbevio.meallog.domain.model.Friend
import com.solbevio.meallog.domain.model.MealComment
import com.solbevio.meallog.domain.model.MealInsight
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.Profile
import com.solbevio.meallog.domain.repository.SocialRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Clock supplies every createdAt timestamp, and IdGenerator supplies comment ids only; friend ids
 * are built from handles.
 */
class SocialRepositoryImpl(
    private val dao: SocialDao,
    private val clock: Clock,
    private val idGenerator: IdGenerator,
) : SocialRepository {

    override fun observeFriends(): Flow<List<Friend>> =
        dao.observeFriends().map { rows -> rows.map { it.toDomain() } }

    override fun observeComments(mealId: String): Flow<List<MealComment>> =
        dao.observeComments(mealId).map { rows -> rows.map { it.toDomain() } }

    override suspend fun addComment(mealId: String, kind: CommentKind, text: String) {
        // Locally written comments are always attributed to LOCAL_USER_ID and flagged isMine.
        dao.insertComment(
            CommentEntity(
                id = idGenerator.newId(),
                mealId = mealId,
                fromUserId = LOCAL_USER_ID,
                fromName = "我",
                kind = kind.name,
                text = text,
                createdAt = clock.now().toEpochMilli(),
                isMine = true,
            ),
        )
    }

    override suspend fun deleteComment(id: String) = dao.deleteComment(id)

    // Builds a single local profile from the handle; handles shorter than 3 chars yield nothing.
    override suspend fun searchByHandle(handle: String): List<Profile> {
        val clean = normalize(handle)
        // The length check runs after normalization, so " @ab " becomes "ab" and still returns an
        // empty list.
        if (clean.length < 3) return emptyList()
        return listOf(
            Profile(id = "u_$clean", handle = clean, nickname = clean),
        )
    }

    override suspend fun addFriendByHandle(handle: String): Boolean {
        val clean = normalize(handle)
        if (clean.length < 3) return false
        // A friend already stored under the same normalized handle counts as success, and its row
        // is not rewritten, so its viewLevel and createdAt are kept.
        if (dao.findFriendByHandle(clean) != null) return true
        // The id is derived from the handle, so "@Bob" is stored as "f_bob" with zero todayCount
        // and the VAGUE view level.
        dao.upsertFriend(
            FriendEntity(
                id = "f_$clean",
                handle = clean,
                nickname = clean,
                viewLevel = "VAGUE",
                todayCount = 0,
                createdAt = clock.now().toEpochMilli(),
            ),
        )
        return true
    }

    override suspend fun removeFriend(id: String) = dao.deleteFriend(id)

    override suspend fun cacheInsight(insight: MealInsight) =
        dao.upsertInsight(insight.toEntity())

    override suspend fun insightForMeal(mealId: String): MealInsight? =
        dao.findInsightForMeal(mealId)?.toDomain()

    /**
     * LocalDate prints in ISO form, so the key reads group:<yyyy-MM-dd>:<type name> and cannot
     * collide with a plain meal id that lacks that prefix.
     */
    override suspend fun insightForGroup(date: LocalDate, type: MealType): MealInsight? =
        dao.findInsightForMeal(groupKey(date, type))?.toDomain()

    override suspend fun latestDayInsight(): MealInsight? =
        dao.findLatestDayInsight()?.toDomain()

    private fun groupKey(date: LocalDate, type: MealType): String =
        "group:$date:${type.name}"

    private fun normalize(handle: String): String =
        handle.trim().removePrefix("@").lowercase()

    companion object {
        // This value is the fromUserId on every comment written through addComment.
        const val LOCAL_USER_ID = "local"
    }
}
