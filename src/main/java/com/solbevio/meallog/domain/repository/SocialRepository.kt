/*
 * Declares the local social layer: a reactive friends list, handle search and friend add or
 * remove, reactive per-meal comments with add and delete, and insight lookup by meal, by date and
 * meal type, or latest day, plus insight caching. Reads that change over time are Flows; one-off
 * actions suspend.
 */
package com.solbevio.meallog.domain.repository

import com.solbevio.meallog.domain.model.CommentKind
import com.solbevio.meallog.domain.model.Friend
import com.solbevio.meallog.domain.model.MealComment
import com.solbevio.meallog.domain.model.MealInsight
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.Profile
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

interface SocialRepository {

    // 本地社交图谱中的朋友列表.
    fun observeFriends(): Flow<List<Friend>>

    /** 按 handle 查本地 profile. */
    suspend fun searchByHandle(handle: String): List<Profile>

    /**
     * 按 handle 加朋友; 返回是否加上.
     * 删除用 [removeFriend].
     */
    suspend fun addFriendByHandle(handle: String): Boolean

    suspend fun removeFriend(id: String)

    /** 单餐评论, 响应式. */
    fun observeComments(mealId: String): Flow<List<MealComment>>

    /**
     * Unlike the server-side postComment, this returns nothing, so no success or failure signal
     * reaches the caller.
     */
    suspend fun addComment(mealId: String, kind: CommentKind, text: String)

    suspend fun deleteComment(id: String)

    /**
     * 单餐的 [MealInsight].
     */
    suspend fun insightForMeal(mealId: String): MealInsight?

    suspend fun insightForGroup(date: LocalDate, type: MealType): MealInsight?

    suspend fun latestDayInsight(): MealInsight?

    /**
     * 缓存一条服务器回的 insight.
     */
    suspend fun cacheInsight(insight: MealInsight)
}
