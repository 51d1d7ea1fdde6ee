/*
 * Room access for friends, per-meal comments and insights, with Flows for friends and comments and
 * suspend calls for the rest.
 */
package com.solbevio.meallog.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solbevio.meallog.data.local.entity.CommentEntity
import com.solbevio.meallog.data.local.entity.FriendEntity
import com.solbevio.meallog.data.local.entity.InsightEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface SocialDao {

    /**
     * Newest friends come first.
     */
    @Query("SELECT * FROM friends ORDER BY createdAt DESC")
    fun observeFriends(): Flow<List<FriendEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFriend(friend: FriendEntity)

    /**
     * Returns the first friend with this handle, or null.
     */
    @Query("SELECT * FROM friends WHERE handle = :handle LIMIT 1")
    suspend fun findFriendByHandle(handle: String): FriendEntity?

    @Query("DELETE FROM friends WHERE id = :id")
    suspend fun deleteFriend(id: String)

    /**
     * Comments for one meal, oldest first; the Flow re-emits whenever the comments table changes.
     */
    @Query("SELECT * FROM comments WHERE mealId = :mealId ORDER BY createdAt ASC")
    fun observeComments(mealId: String): Flow<List<CommentEntity>>

    /**
     * REPLACE means a comment with an existing id overwrites the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertComment(comment: CommentEntity)

    /**
     * Deletes by comment id only, whatever the meal.
     */
    @Query("DELETE FROM comments WHERE id = :id")
    suspend fun deleteComment(id: String)

    // ── Insights ──────────────────────────────────────────────────────
    @Query("SELECT * FROM insights WHERE scope = 'day' ORDER BY weekOf DESC LIMIT 1")
    suspend fun findLatestDayInsight(): InsightEntity?

    @Query("SELECT * FROM insights WHERE scope = 'meal' AND mealId = :mealId LIMIT 1")
    suspend fun findInsightForMeal(mealId: String): InsightEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertInsight(insight: InsightEntity)
}
