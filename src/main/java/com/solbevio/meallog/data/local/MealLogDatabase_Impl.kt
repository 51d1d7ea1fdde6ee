/*
 * Concrete Room database for the meal log. It creates and checks the SQLite schema for six tables
 * (meals, meal_attachments, comments, friends, insights and meal_nutrition) and hands out one DAO
 * instance per kind. Room drives the object returned by createOpenDelegate. On a fresh file it
 * runs createAllTables, and on open it turns on foreign keys and starts the invalidation tracker.
 * It also calls onValidateSchema to compare each table's live shape with the expected one. The
 * same six table names are listed in table creation, dropping, validation, invalidation tracking
 * and clearing, so a new table has to be added in all of those places.
 */
package com.solbevio.meallog.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import com.solbevio.meallog.data.local.dao.MealDao
import com.solbevio.meallog.data.local.dao.MealDao_Impl
import com.solbevio.meallog.data.local.dao.NutritionDao
import com.solbevio.meallog.data.local.dao.NutritionDao_Impl
import com.solbevio.meallog.data.local.dao.SocialDao
import com.solbevio.meallog.data.local.dao.SocialDao_Impl
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MealLogDatabase_Impl : MealLogDatabase() {
  /**
   * Built on the first call to mealDao() and reused afterwards. Kotlin's default lazy is
   * synchronized, so concurrent first calls still yield one MealDao_Impl bound to this database.
   */
  private val mealDaoLazy: Lazy<MealDao> = lazy {
    MealDao_Impl(this)
  }

  /**
   * Same single-instance pattern for socialDao(). Nothing is constructed until that accessor is
   * first called.
   */
  private val socialDaoLazy: Lazy<SocialDao> = lazy {
    SocialDao_Impl(this)
  }

  /**
   * Same single-instance pattern for nutritionDao(), again bound to this database instance.
   */
  private val nutritionDaoLazy: Lazy<NutritionDao> = lazy {
    NutritionDao_Impl(this)
  }

  /**
   * Returns the delegate Room uses to create, validate and open the file. A new anonymous delegate
   * is built on each call, and it holds no state of its own.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 3 is the schema version. Room compares the first hash string with the one stored in the
    // file, so it must stay identical to the value createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "4e141ce8c7947c4a25dc95c789740937", "f6601653f3a80753bde19ed0de2582bb") {
      // Runs on a file that has no tables yet. Every statement uses IF NOT EXISTS, so rerunning it
      // leaves existing tables and their rows untouched.
      public override fun createAllTables(connection: SQLiteConnection) {
        // meals is keyed by a text id. mood, note, portion, scene, aiLabels and deletedAt accept
        // NULL, and every other column rejects it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meals` (`id` TEXT NOT NULL, `ownerId` TEXT NOT NULL, `type` TEXT NOT NULL, `eatenAt` INTEGER NOT NULL, `localDate` TEXT NOT NULL, `tzOffsetMinutes` INTEGER NOT NULL, `source` TEXT NOT NULL, `visibility` TEXT NOT NULL, `mood` TEXT, `note` TEXT, `portion` TEXT, `scene` TEXT, `aiLabels` TEXT, `aiStatus` TEXT NOT NULL, `syncState` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, PRIMARY KEY(`id`))")
        // These two non-unique indexes let filters and sorts on localDate and createdAt avoid full
        // table scans.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_meals_localDate` ON `meals` (`localDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_meals_createdAt` ON `meals` (`createdAt`)")
        // Once foreign keys are enforced, each attachment row must point at an existing meal.
        // Deleting a meal deletes its attachments. Under NO ACTION, changing a meal id that
        // attachments still reference fails instead of propagating.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meal_attachments` (`id` TEXT NOT NULL, `mealId` TEXT NOT NULL, `kind` TEXT NOT NULL, `localPath` TEXT, `thumbLocalPath` TEXT, `remotePath` TEXT, `blurRemoteUrl` TEXT, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `orderIndex` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`mealId`) REFERENCES `meals`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indexes the child key, so the cascade and lookups by mealId don't scan the whole
        // attachments table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_meal_attachments_mealId` ON `meal_attachments` (`mealId`)")
        // comments stores mealId with only an index and no REFERENCES clause. Nothing in the
        // schema therefore removes a meal's comments when that meal is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `comments` (`id` TEXT NOT NULL, `mealId` TEXT NOT NULL, `fromUserId` TEXT NOT NULL, `fromName` TEXT NOT NULL, `kind` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `isMine` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_comments_mealId` ON `comments` (`mealId`)")
        // friends rows are keyed by id, and all six columns are NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `friends` (`id` TEXT NOT NULL, `handle` TEXT NOT NULL, `nickname` TEXT NOT NULL, `viewLevel` TEXT NOT NULL, `todayCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // handle is unique across friends. Inserting a second row with an existing handle violates
        // this index, so the outcome depends on the conflict strategy of the writing query.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_friends_handle` ON `friends` (`handle`)")
        // insights.mealId is nullable and not a foreign key. An insight can therefore exist with
        // no meal, or with a meal id that no longer exists. score is also nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `insights` (`id` TEXT NOT NULL, `mealId` TEXT, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `score` INTEGER, `tags` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_insights_mealId` ON `insights` (`mealId`)")
        // meal_nutrition is keyed by a text key and has no secondary index, so lookups by any
        // other column scan the table. Values are held as Low/High integer pairs. The *Json
        // columns are plain TEXT, so SQLite neither checks nor queries their structure.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meal_nutrition` (`key` TEXT NOT NULL, `isGroup` INTEGER NOT NULL, `dish` TEXT NOT NULL, `confidence` TEXT NOT NULL, `kcalLow` INTEGER NOT NULL, `kcalHigh` INTEGER NOT NULL, `proteinLow` INTEGER NOT NULL, `proteinHigh` INTEGER NOT NULL, `fatLow` INTEGER NOT NULL, `fatHigh` INTEGER NOT NULL, `carbLow` INTEGER NOT NULL, `carbHigh` INTEGER NOT NULL, `itemsJson` TEXT NOT NULL, `unresolvedJson` TEXT NOT NULL, `verdict` TEXT NOT NULL, `verdictLabel` TEXT NOT NULL, `verdictTone` TEXT NOT NULL, `deltasJson` TEXT NOT NULL, `adviceSummary` TEXT NOT NULL, `adviceTipsJson` TEXT NOT NULL, `adviceSwapsJson` TEXT NOT NULL, `targetKcal` INTEGER, `targetProtein` INTEGER, `targetFat` INTEGER, `targetCarb` INTEGER, `count` INTEGER NOT NULL, `analyzedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // room_master_table is Room's bookkeeping table. It is created here but is left out of
        // dropAllTables, clearAllTables and the invalidation tracker.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one row with id 42. Recreating the tables therefore
        // overwrites the stored hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4e141ce8c7947c4a25dc95c789740937')")
      }

      // Removes the six entity tables but not room_master_table. Room uses this when it discards
      // the schema instead of migrating it. IF EXISTS makes each drop a no-op for a table that is
      // already gone.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `meals`")
        connection.execSQL("DROP TABLE IF EXISTS `meal_attachments`")
        connection.execSQL("DROP TABLE IF EXISTS `comments`")
        connection.execSQL("DROP TABLE IF EXISTS `friends`")
        connection.execSQL("DROP TABLE IF EXISTS `insights`")
        connection.execSQL("DROP TABLE IF EXISTS `meal_nutrition`")
      }

      // No extra work happens after first creation; the tables come from createAllTables alone.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs when Room opens the database, after any create or migrate step has finished.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up what the invalidation tracker needs on this connection, so change notifications
        // work for observers of the six tables.
        internalInitInvalidationTracker(connection)
      }

      // Drops any full-text-search sync triggers before a migration runs. No FTS tables are
      // declared here, so this only has an effect if such triggers exist in the file.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after a migration; checking the resulting shape is left to onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the live file table by table in this order: meals, meal_attachments, comments,
      // friends, insights, meal_nutrition. The first mismatch returns a failed result carrying
      // both shapes, and the tables after it are not checked. Success requires all six to match.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsMeals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, primary-key position (1 for the
        // single key column, 0 otherwise), default value (none here) and origin. For example, id
        // is TEXT, not null, position 1, while mood on the line after is TEXT, nullable, position
        // 0.
        _columnsMeals.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("eatenAt", TableInfo.Column("eatenAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("localDate", TableInfo.Column("localDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("tzOffsetMinutes", TableInfo.Column("tzOffsetMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("visibility", TableInfo.Column("visibility", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("mood", TableInfo.Column("mood", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("portion", TableInfo.Column("portion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("scene", TableInfo.Column("scene", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("aiLabels", TableInfo.Column("aiLabels", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("aiStatus", TableInfo.Column("aiStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // meals declares no foreign keys. A key added only in the SQL would make this table fail
        // validation.
        val _foreignKeysMeals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMeals: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders. Both meals indexes are
        // non-unique, single-column and ascending, matching their CREATE INDEX statements.
        _indicesMeals.add(TableInfo.Index("index_meals_localDate", false, listOf("localDate"),
            listOf("ASC")))
        _indicesMeals.add(TableInfo.Index("index_meals_createdAt", false, listOf("createdAt"),
            listOf("ASC")))
        // Assembles the expected shape of meals from the columns, foreign keys and indexes
        // declared above.
        val _infoMeals: TableInfo = TableInfo("meals", _columnsMeals, _foreignKeysMeals,
            _indicesMeals)
        // read() builds a TableInfo from the table as it actually exists in the file, covering its
        // columns, foreign keys and indexes.
        val _existingMeals: TableInfo = read(connection, "meals")
        // A difference in any column's type, nullability or key position, or in any foreign key or
        // index, breaks equality and ends validation here.
        if (!_infoMeals.equals(_existingMeals)) {
          // The message names the table and its entity class, then prints the expected and found
          // shapes. trimMargin strips everything up to each | so source indentation doesn't leak
          // into the text.
          return ValidationResult(false, """
              |meals(com.solbevio.meallog.data.local.entity.MealEntity).
              | Expected:
              |""".trimMargin() + _infoMeals + """
              |
              | Found:
              |""".trimMargin() + _existingMeals)
        }
        // meal_attachments has ten columns with id as its only key. The three path columns and
        // blurRemoteUrl accept NULL, while width, height and orderIndex do not.
        val _columnsMealAttachments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMealAttachments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealAttachments.put("mealId", TableInfo.Column("mealId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealAttachments.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealAttachments.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealAttachments.put("thumbLocalPath", TableInfo.Column("thumbLocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealAttachments.put("remotePath", TableInfo.Column("remotePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealAttachments.put("blurRemoteUrl", TableInfo.Column("blurRemoteUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealAttachments.put("width", TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealAttachments.put("height", TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealAttachments.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMealAttachments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Argument order is referenced table, ON DELETE action, ON UPDATE action, child columns,
        // parent columns. CASCADE here is therefore the delete rule, matching the CREATE
        // statement.
        _foreignKeysMealAttachments.add(TableInfo.ForeignKey("meals", "CASCADE", "NO ACTION",
            listOf("mealId"), listOf("id")))
        val _indicesMealAttachments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMealAttachments.add(TableInfo.Index("index_meal_attachments_mealId", false,
            listOf("mealId"), listOf("ASC")))
        val _infoMealAttachments: TableInfo = TableInfo("meal_attachments",
            _columnsMealAttachments, _foreignKeysMealAttachments, _indicesMealAttachments)
        val _existingMealAttachments: TableInfo = read(connection, "meal_attachments")
        if (!_infoMealAttachments.equals(_existingMealAttachments)) {
          return ValidationResult(false, """
              |meal_attachments(com.solbevio.meallog.data.local.entity.AttachmentEntity).
              | Expected:
              |""".trimMargin() + _infoMealAttachments + """
              |
              | Found:
              |""".trimMargin() + _existingMealAttachments)
        }
        // comments has eight columns, all NOT NULL, with id as the key at position 1.
        val _columnsComments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsComments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComments.put("mealId", TableInfo.Column("mealId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComments.put("fromUserId", TableInfo.Column("fromUserId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComments.put("fromName", TableInfo.Column("fromName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComments.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComments.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComments.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComments.put("isMine", TableInfo.Column("isMine", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty because comments.mealId has no REFERENCES clause. If one were added to the SQL,
        // this set would have to list it too.
        val _foreignKeysComments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesComments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesComments.add(TableInfo.Index("index_comments_mealId", false, listOf("mealId"),
            listOf("ASC")))
        val _infoComments: TableInfo = TableInfo("comments", _columnsComments, _foreignKeysComments,
            _indicesComments)
        val _existingComments: TableInfo = read(connection, "comments")
        if (!_infoComments.equals(_existingComments)) {
          return ValidationResult(false, """
              |comments(com.solbevio.meallog.data.local.entity.CommentEntity).
              | Expected:
              |""".trimMargin() + _infoComments + """
              |
              | Found:
              |""".trimMargin() + _existingComments)
        }
        // friends has six NOT NULL columns, keyed by id.
        val _columnsFriends: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFriends.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFriends.put("handle", TableInfo.Column("handle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFriends.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFriends.put("viewLevel", TableInfo.Column("viewLevel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFriends.put("todayCount", TableInfo.Column("todayCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFriends.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFriends: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFriends: MutableSet<TableInfo.Index> = mutableSetOf()
        // true marks index_friends_handle as unique. Validation fails if the file holds a
        // non-unique index under that name.
        _indicesFriends.add(TableInfo.Index("index_friends_handle", true, listOf("handle"),
            listOf("ASC")))
        val _infoFriends: TableInfo = TableInfo("friends", _columnsFriends, _foreignKeysFriends,
            _indicesFriends)
        val _existingFriends: TableInfo = read(connection, "friends")
        if (!_infoFriends.equals(_existingFriends)) {
          return ValidationResult(false, """
              |friends(com.solbevio.meallog.data.local.entity.FriendEntity).
              | Expected:
              |""".trimMargin() + _infoFriends + """
              |
              | Found:
              |""".trimMargin() + _existingFriends)
        }
        // In insights, only mealId and score are nullable; the rest are NOT NULL.
        val _columnsInsights: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsInsights.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInsights.put("mealId", TableInfo.Column("mealId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInsights.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInsights.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInsights.put("score", TableInfo.Column("score", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInsights.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInsights.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInsights: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInsights: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesInsights.add(TableInfo.Index("index_insights_mealId", false, listOf("mealId"),
            listOf("ASC")))
        val _infoInsights: TableInfo = TableInfo("insights", _columnsInsights, _foreignKeysInsights,
            _indicesInsights)
        val _existingInsights: TableInfo = read(connection, "insights")
        if (!_infoInsights.equals(_existingInsights)) {
          return ValidationResult(false, """
              |insights(com.solbevio.meallog.data.local.entity.InsightEntity).
              | Expected:
              |""".trimMargin() + _infoInsights + """
              |
              | Found:
              |""".trimMargin() + _existingInsights)
        }
        // meal_nutrition has 27 columns with key at primary-key position 1. Only the four target
        // columns accept NULL.
        val _columnsMealNutrition: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMealNutrition.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("isGroup", TableInfo.Column("isGroup", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("dish", TableInfo.Column("dish", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("confidence", TableInfo.Column("confidence", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("kcalLow", TableInfo.Column("kcalLow", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("kcalHigh", TableInfo.Column("kcalHigh", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("proteinLow", TableInfo.Column("proteinLow", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("proteinHigh", TableInfo.Column("proteinHigh", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("fatLow", TableInfo.Column("fatLow", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("fatHigh", TableInfo.Column("fatHigh", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("carbLow", TableInfo.Column("carbLow", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("carbHigh", TableInfo.Column("carbHigh", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("itemsJson", TableInfo.Column("itemsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("unresolvedJson", TableInfo.Column("unresolvedJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("verdict", TableInfo.Column("verdict", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("verdictLabel", TableInfo.Column("verdictLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("verdictTone", TableInfo.Column("verdictTone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("deltasJson", TableInfo.Column("deltasJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("adviceSummary", TableInfo.Column("adviceSummary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("adviceTipsJson", TableInfo.Column("adviceTipsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("adviceSwapsJson", TableInfo.Column("adviceSwapsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("targetKcal", TableInfo.Column("targetKcal", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("targetProtein", TableInfo.Column("targetProtein", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("targetFat", TableInfo.Column("targetFat", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("targetCarb", TableInfo.Column("targetCarb", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("count", TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealNutrition.put("analyzedAt", TableInfo.Column("analyzedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMealNutrition: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Both sets stay empty, since meal_nutrition has no foreign keys and no index besides its
        // primary key.
        val _indicesMealNutrition: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMealNutrition: TableInfo = TableInfo("meal_nutrition", _columnsMealNutrition,
            _foreignKeysMealNutrition, _indicesMealNutrition)
        val _existingMealNutrition: TableInfo = read(connection, "meal_nutrition")
        if (!_infoMealNutrition.equals(_existingMealNutrition)) {
          return ValidationResult(false, """
              |meal_nutrition(com.solbevio.meallog.data.local.NutritionEntity).
              | Expected:
              |""".trimMargin() + _infoMealNutrition + """
              |
              | Found:
              |""".trimMargin() + _existingMealNutrition)
        }
        // Reached only when all six tables matched their expected shapes.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The tracker watches these six tables for writes, so observable DAO queries can rerun when
   * their tables change. Both maps are empty because there are no FTS shadow tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "meals", "meal_attachments",
        "comments", "friends", "insights", "meal_nutrition")
  }

  /**
   * Deletes the rows of all six tables but keeps the schema. The true argument tells the base
   * class that the schema contains foreign keys.
   */
  public override fun clearAllTables() {
    super.performClear(true, "meals", "meal_attachments", "comments", "friends", "insights",
        "meal_nutrition")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing. The base
   * class can then check them against the converters supplied for this database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MealDao::class, MealDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SocialDao::class, SocialDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NutritionDao::class, NutritionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration spec classes are required, so the returned set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list whatever specs map is passed in, because no automatic migrations are
   * declared.
   */
  public override fun createAutoMigrations(autoMigrationSpecs:
      Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each of these three accessors returns the same DAO instance on every call for this database
   * object.
   */
  public override fun mealDao(): MealDao = mealDaoLazy.value

  public override fun socialDao(): SocialDao = socialDaoLazy.value

  public override fun nutritionDao(): NutritionDao = nutritionDaoLazy.value
}
