/*
 * Room queries and writes for meals and their attachments. Every meal read except mealRowExists
 * skips soft-deleted rows (deleted = 0), and the Flow methods emit again when the tables change.
 * saveMealWithAttachments is the write path: it picks insert or update for the meal, then upserts
 * its attachments. softDelete flags a row instead of removing it. The later queries read and
 * rewrite attachment file paths.
 */
package com.solbevio.meallog.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.solbevio.meallog.data.local.entity.AttachmentEntity
import com.solbevio.meallog.data.local.entity.MealEntity
import com.solbevio.meallog.data.local.entity.MealWithAttachments

import kotlinx.coroutines.flow.Flow

@Dao
interface MealDao {

    @Transaction
    @Query("SELECT * FROM meals WHERE deleted = 0 AND date = :date ORDER BY createdAt ASC")
    fun observeByDate(date: String): Flow<List<MealWithAttachments>>

    /**
     * Returns null for a soft-deleted meal even though its row still exists.
     */
    @Transaction
    @Query("SELECT * FROM meals WHERE id = :id AND deleted = 0")
    suspend fun getById(id: String): MealWithAttachments?

    @Transaction
    @Query(
        """
        SELECT * FROM meals
        WHERE deleted = 0 AND date = :date AND type = :type
        ORDER BY createdAt DESC
        LIMIT 1
        """
    )
    /**
     * DESC order plus LIMIT 1 gives the newest matching meal; null when none.
     */
    suspend fun getLatestByDateAndType(date: String, type: String): MealWithAttachments?

    @Query("SELECT DISTINCT date FROM meals WHERE deleted = 0 AND date LIKE :prefix")
    fun observeDatesWithMeals(prefix: String): Flow<List<String>>

    /**
     * The caller supplies the LIKE pattern, including any % wildcard; without one it matches only
     * the exact date string.
     */
    @Query("SELECT COUNT(*) FROM meals WHERE deleted = 0 AND date LIKE :prefix")
    fun observeMealCountInMonth(prefix: String): Flow<Int>

    /**
     * Ignores the deleted flag, so a soft-deleted row still counts as existing and gets updated
     * rather than inserted again.
     */
    @Query("SELECT id FROM meals WHERE id = :id LIMIT 1")
    suspend fun mealRowExists(id: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAttachments(attachments: List<AttachmentEntity>)

    @Transaction
    suspend fun saveMealWithAttachments(meal: MealEntity, attachments: List<AttachmentEntity>) {
        // insertMeal uses ABORT, so inserting an existing id would fail; the existence check
        // routes it to updateMeal inside the same transaction.
        if (mealRowExists(meal.id) == null) insertMeal(meal) else updateMeal(meal)
        // Only upserts; attachments already stored but absent from the list are kept.
        if (attachments.isNotEmpty()) upsertAttachments(attachments)
    }

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertMeal(meal: MealEntity)

    @Update
    suspend fun updateMeal(meal: MealEntity)

    @Query("DELETE FROM attachments WHERE id = :attachmentId")
    suspend fun deleteAttachment(attachmentId: String)

    /**
     * Leaves the attachment rows in place, and sets dirty and updatedAt along with deleted.
     */
    @Query("UPDATE meals SET deleted = 1, dirty = 1, updatedAt = :now WHERE id = :id")
    suspend fun softDelete(id: String, now: Long)

    @Query("SELECT COUNT(*) FROM meals WHERE deleted = 0")
    suspend fun totalMealCount(): Int

    /**
     * Covers attachments of soft-deleted meals too.
     */
    @Query("SELECT localPath FROM attachments WHERE localPath IS NOT NULL")
    suspend fun allLocalPaths(): List<String>

    @Query("SELECT thumbLocalPath FROM attachments WHERE thumbLocalPath IS NOT NULL")
    suspend fun allThumbPaths(): List<String>

    @Query("SELECT * FROM attachments WHERE localPath IS NOT NULL")
    suspend fun attachmentsWithFiles(): List<AttachmentEntity>

    /**
     * Overwrites both columns; passing null clears that path.
     */
    @Query("UPDATE attachments SET localPath = :localPath, thumbLocalPath = :thumbLocalPath WHERE id = :id")
    suspend fun updateAttachmentPaths(id: String, localPath: String?, thumbLocalPath: String?)
}
