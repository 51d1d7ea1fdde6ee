/*
 * Room access to nutrition_estimates rows by dateKey: observe, fetch one, replace-insert, and
 * delete.
 */
package com.solbevio.meallog.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solbevio.meallog.data.local.NutritionEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface NutritionDao {

    @Query("SELECT * FROM nutrition_estimates WHERE dateKey = :date")
    fun observeByDate(date: String): Flow<List<NutritionEntity>>

    /**
     * LIMIT 1 returns only the first row for the key, or null.
     */
    @Query("SELECT * FROM nutrition_estimates WHERE dateKey = :key LIMIT 1")
    suspend fun get(key: String): NutritionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: NutritionEntity)

    /**
     * Removes every row with this dateKey; a no-op when none match.
     */
    @Query("DELETE FROM nutrition_estimates WHERE dateKey = :key")
    suspend fun delete(key: String)
}
