/*
 * Room database over the meal, attachment, nutrition, friend and comment tables, reached through
 * three DAOs. build picks one database file per account, so each account's data lives in its own
 * file and a different account needs its own instance.
 */
package com.solbevio.meallog.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.solbevio.meallog.data.local.dao.MealDao
import com.solbevio.meallog.data.local.dao.NutritionDao
import com.solbevio.meallog.data.local.dao.SocialDao
import com.solbevio.meallog.data.local.entity.AttachmentEntity
import com.solbevio.meallog.data.local.entity.CommentEntity
import com.solbevio.meallog.data.local.entity.FriendEntity
import com.solbevio.meallog.data.local.entity.MealEntity

@Database(
    entities = [
        MealEntity::class,
        AttachmentEntity::class,
        NutritionEntity::class,
        FriendEntity::class,
        CommentEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class MealLogDatabase : RoomDatabase() {
    abstract fun mealDao(): MealDao
    abstract fun nutritionDao(): NutritionDao
    abstract fun socialDao(): SocialDao

    companion object {
        /**
         * 按账号派生库名；无账号或账号为空白时使用游客库。
         * 版本升级采用破坏式迁移。
         */
        fun build(context: Context, accountId: String?): MealLogDatabase {
            // For example, "u42" gives meallog_u42.db, while null, "" or "  " give
            // meallog_guest.db.
            val suffix = accountId?.takeIf { it.isNotBlank() } ?: "guest"
            // The schema is at version 1 and defines no migrations. When the version changes, the
            // existing tables in this file are dropped and recreated, and all local rows are lost.
            return Room.databaseBuilder(context, MealLogDatabase::class.java, "meallog_$suffix.db")
                .fallbackToDestructiveMigration(true)
                .build()
        }
    }
}
