/*
 * Implements SocialDao on a Room database for meal comments, friends and insights. Writes go
 * through adapters built once in init and held as fields. Reads are either one-shot suspend
 * queries or Flows that re-run when their table changes. Each read prepares a statement on the
 * connection that performSuspending or createFlow supplies, binds its arguments, finds columns by
 * name, maps each row into an entity, and closes the statement in a finally block. Booleans are
 * stored as 0/1 integers, and nullable values are bound and read back as SQL NULL, so the write
 * and read sides must agree on column types.
 */
package com.solbevio.meallog.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.solbevio.meallog.data.local.entity.CommentEntity
import com.solbevio.meallog.data.local.entity.FriendEntity
import com.solbevio.meallog.data.local.entity.InsightEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName", "RemoveRedundantQualifierName")
class SocialDao_Impl(
  __db: RoomDatabase,
) : SocialDao {
  /**
   * Every method runs against this database. performSuspending and createFlow take it to obtain a
   * connection, and createFlow also uses it to learn when the named tables change.
   */
  private val __db: RoomDatabase

  /**
   * The comment writer is a plain insert adapter, so a clash on the primary key is settled by the
   * OR REPLACE clause in its SQL rather than by a separate update step.
   */
  private val __insertAdapterOfCommentEntity: EntityInsertAdapter<CommentEntity>

  /**
   * Pairs an INSERT with an UPDATE keyed on id. Room's upsert adapter tries the insert first and
   * runs the update only when the insert hits a uniqueness conflict, so an existing friend keeps
   * its row instead of being deleted and recreated.
   */
  private val __upsertAdapterOfFriendEntity: EntityUpsertAdapter<FriendEntity>

  /**
   * Uses the same insert-then-update pairing as friends, applied to the insights table.
   */
  private val __upsertAdapterOfInsightEntity: EntityUpsertAdapter<InsightEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCommentEntity = object : EntityInsertAdapter<CommentEntity>() {
      // OR REPLACE deletes any row that conflicts on a unique key and then inserts the new one.
      // Re-sending a comment with the same id therefore overwrites all eight columns. Placeholders
      // are numbered from 1 in the listed column order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `comments` (`id`,`mealId`,`fromUserId`,`fromName`,`kind`,`text`,`createdAt`,`isMine`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CommentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.mealId)
        statement.bindText(3, entity.fromUserId)
        statement.bindText(4, entity.fromName)
        statement.bindText(5, entity.kind)
        statement.bindText(6, entity.text)
        statement.bindLong(7, entity.createdAt)
        // SQLite has no boolean type, so true is stored as 1 and false as 0. observeComments
        // treats any nonzero value as true.
        val _tmp: Int = if (entity.isMine) 1 else 0
        statement.bindLong(8, _tmp.toLong())
      }
    }
    this.__upsertAdapterOfFriendEntity = EntityUpsertAdapter<FriendEntity>(
        object : EntityInsertAdapter<FriendEntity>() {
          protected override fun createQuery(): String = "INSERT INTO `friends` (`id`,`handle`,`nickname`,`viewLevel`,`todayCount`,`createdAt`) VALUES (?,?,?,?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: FriendEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.handle)
            statement.bindText(3, entity.nickname)
            statement.bindText(4, entity.viewLevel)
            // The Int count is widened to Long for binding, and the read side narrows it back with
            // toInt().
            statement.bindLong(5, entity.todayCount.toLong())
            statement.bindLong(6, entity.createdAt)
          }
        },
        object : EntityDeleteOrUpdateAdapter<FriendEntity>() {
          // The SET list rewrites id with the same value it matches on. Because of that, id
          // occupies two bind positions: slot 1 for SET and slot 7 for WHERE.
          protected override fun createQuery(): String = "UPDATE `friends` SET `id` = ?,`handle` = ?,`nickname` = ?,`viewLevel` = ?,`todayCount` = ?,`createdAt` = ? WHERE `id` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: FriendEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.handle)
            statement.bindText(3, entity.nickname)
            statement.bindText(4, entity.viewLevel)
            statement.bindLong(5, entity.todayCount.toLong())
            statement.bindLong(6, entity.createdAt)
            // This seventh binding feeds the WHERE clause. If the slot order changed, the update
            // would target the wrong row or no row at all.
            statement.bindText(7, entity.id)
          }
        }
    )
    this.__upsertAdapterOfInsightEntity = EntityUpsertAdapter<InsightEntity>(
        object : EntityInsertAdapter<InsightEntity>() {
          protected override fun createQuery(): String = "INSERT INTO `insights` (`id`,`mealId`,`title`,`body`,`score`,`tags`,`createdAt`) VALUES (?,?,?,?,?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: InsightEntity) {
            statement.bindText(1, entity.id)
            // A null mealId becomes SQL NULL rather than an empty string. findLatestDayInsight
            // relies on this, because it selects rows with mealId IS NULL.
            val _tmpMealId: String? = entity.mealId
            if (_tmpMealId == null) {
              statement.bindNull(2)
            } else {
              statement.bindText(2, _tmpMealId)
            }
            statement.bindText(3, entity.title)
            statement.bindText(4, entity.body)
            // A missing score is stored as NULL, not 0. The isNull check on the read side can then
            // return null instead of a misleading zero.
            val _tmpScore: Int? = entity.score
            if (_tmpScore == null) {
              statement.bindNull(5)
            } else {
              statement.bindLong(5, _tmpScore.toLong())
            }
            statement.bindText(6, entity.tags)
            statement.bindLong(7, entity.createdAt)
          }
        },
        object : EntityDeleteOrUpdateAdapter<InsightEntity>() {
          // Same shape as the friends update: all seven columns in SET, followed by id again at
          // slot 8 for the WHERE clause.
          protected override fun createQuery(): String = "UPDATE `insights` SET `id` = ?,`mealId` = ?,`title` = ?,`body` = ?,`score` = ?,`tags` = ?,`createdAt` = ? WHERE `id` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: InsightEntity) {
            statement.bindText(1, entity.id)
            val _tmpMealId: String? = entity.mealId
            if (_tmpMealId == null) {
              statement.bindNull(2)
            } else {
              statement.bindText(2, _tmpMealId)
            }
            statement.bindText(3, entity.title)
            statement.bindText(4, entity.body)
            val _tmpScore: Int? = entity.score
            if (_tmpScore == null) {
              statement.bindNull(5)
            } else {
              statement.bindLong(5, _tmpScore.toLong())
            }
            statement.bindText(6, entity.tags)
            statement.bindLong(7, entity.createdAt)
            // Slot 8 is the WHERE key, so it must be the entity's own id for the update to hit its
            // existing row.
            statement.bindText(8, entity.id)
          }
        }
    )
  }

  /**
   * The flags are isReadOnly = false and inTransaction = true. The insert therefore runs inside a
   * write transaction, and finishing that transaction lets createFlow observers of comments
   * re-query.
   */
  public override suspend fun insertComment(comment: CommentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCommentEntity.insert(_connection, comment)
  }

  /**
   * Runs the insert-or-update pair inside one write transaction. A caller never sees a state where
   * the insert failed but the update has not yet run.
   */
  public override suspend fun upsertFriend(friend: FriendEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFriendEntity.upsert(_connection, friend)
  }

  /**
   * Used for both meal-bound insights and day insights; the only difference between them is
   * whether mealId is null.
   */
  public override suspend fun upsertInsight(insight: InsightEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfInsightEntity.upsert(_connection, insight)
  }

  /**
   * Emits a new list each time the comments table is written. The list holds one meal's comments,
   * oldest first. For example, comments created at 100 and 50 arrive as [50, 100].
   */
  public override fun observeComments(mealId: String): Flow<List<CommentEntity>> {
    val _sql: String = "SELECT * FROM comments WHERE mealId = ? ORDER BY createdAt ASC"
    // Only the comments table is watched. Writes to friends or insights do not re-run this query,
    // but a write to any meal's comment does.
    return createFlow(__db, false, arrayOf("comments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mealId)
        // Columns are looked up by name, so the order SELECT * returns them in does not matter.
        // getColumnIndexOrThrow fails fast if the table lacks a column this mapping needs.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMealId: Int = getColumnIndexOrThrow(_stmt, "mealId")
        val _columnIndexOfFromUserId: Int = getColumnIndexOrThrow(_stmt, "fromUserId")
        val _columnIndexOfFromName: Int = getColumnIndexOrThrow(_stmt, "fromName")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsMine: Int = getColumnIndexOrThrow(_stmt, "isMine")
        val _result: MutableList<CommentEntity> = mutableListOf()
        // step() returns false once the rows are used up. A meal with no comments yields an empty
        // list, not null.
        while (_stmt.step()) {
          val _item: CommentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMealId: String
          _tmpMealId = _stmt.getText(_columnIndexOfMealId)
          val _tmpFromUserId: String
          _tmpFromUserId = _stmt.getText(_columnIndexOfFromUserId)
          val _tmpFromName: String
          _tmpFromName = _stmt.getText(_columnIndexOfFromName)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmp: Int
          // The stored integer is converted back to a Boolean below: 0 gives false and anything
          // else gives true.
          _tmp = _stmt.getLong(_columnIndexOfIsMine).toInt()
          val _tmpIsMine: Boolean
          _tmpIsMine = _tmp != 0
          _item = CommentEntity(_tmpId,_tmpMealId,_tmpFromUserId,_tmpFromName,_tmpKind,_tmpText,_tmpCreatedAt,_tmpIsMine)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally block closes the statement even if a column read or the entity constructor
        // throws partway through the rows.
        _stmt.close()
      }
    }
  }

  /**
   * Emits every friend, ordered by createdAt ascending. It re-runs whenever the friends table is
   * written, including by upsertFriend and deleteFriend.
   */
  public override fun observeFriends(): Flow<List<FriendEntity>> {
    val _sql: String = "SELECT * FROM friends ORDER BY createdAt ASC"
    // No argument is bound here because this query has no placeholders.
    return createFlow(__db, false, arrayOf("friends")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHandle: Int = getColumnIndexOrThrow(_stmt, "handle")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfViewLevel: Int = getColumnIndexOrThrow(_stmt, "viewLevel")
        val _columnIndexOfTodayCount: Int = getColumnIndexOrThrow(_stmt, "todayCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FriendEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FriendEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpHandle: String
          _tmpHandle = _stmt.getText(_columnIndexOfHandle)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpViewLevel: String
          _tmpViewLevel = _stmt.getText(_columnIndexOfViewLevel)
          val _tmpTodayCount: Int
          _tmpTodayCount = _stmt.getLong(_columnIndexOfTodayCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = FriendEntity(_tmpId,_tmpHandle,_tmpNickname,_tmpViewLevel,_tmpTodayCount,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The read-only flag is set and no transaction is opened. With no ORDER BY, if several rows
   * share a handle, SQLite returns whichever matching row it reaches first.
   */
  public override suspend fun findFriendByHandle(handle: String): FriendEntity? {
    val _sql: String = "SELECT * FROM friends WHERE handle = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, handle)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHandle: Int = getColumnIndexOrThrow(_stmt, "handle")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfViewLevel: Int = getColumnIndexOrThrow(_stmt, "viewLevel")
        val _columnIndexOfTodayCount: Int = getColumnIndexOrThrow(_stmt, "todayCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: FriendEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpHandle: String
          _tmpHandle = _stmt.getText(_columnIndexOfHandle)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpViewLevel: String
          _tmpViewLevel = _stmt.getText(_columnIndexOfViewLevel)
          val _tmpTodayCount: Int
          _tmpTodayCount = _stmt.getLong(_columnIndexOfTodayCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = FriendEntity(_tmpId,_tmpHandle,_tmpNickname,_tmpViewLevel,_tmpTodayCount,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks the newest insight for the meal. For example, rows with createdAt 10 and 20 return the
   * one at 20. DESC with LIMIT 1 means at most one row is mapped.
   */
  public override suspend fun findInsightForMeal(mealId: String): InsightEntity? {
    val _sql: String = "SELECT * FROM insights WHERE mealId = ? ORDER BY createdAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mealId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMealId: Int = getColumnIndexOrThrow(_stmt, "mealId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: InsightEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMealId: String?
          if (_stmt.isNull(_columnIndexOfMealId)) {
            _tmpMealId = null
          } else {
            _tmpMealId = _stmt.getText(_columnIndexOfMealId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpScore: Int?
          if (_stmt.isNull(_columnIndexOfScore)) {
            _tmpScore = null
          } else {
            // The stored Long is narrowed to Int. Values outside the Int range would wrap.
            _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = InsightEntity(_tmpId,_tmpMealId,_tmpTitle,_tmpBody,_tmpScore,_tmpTags,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest insight that has no meal attached. The query must say IS NULL because
   * "mealId = NULL" never matches in SQL.
   */
  public override suspend fun findLatestDayInsight(): InsightEntity? {
    val _sql: String = "SELECT * FROM insights WHERE mealId IS NULL ORDER BY createdAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMealId: Int = getColumnIndexOrThrow(_stmt, "mealId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: InsightEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMealId: String?
          if (_stmt.isNull(_columnIndexOfMealId)) {
            _tmpMealId = null
          } else {
            _tmpMealId = _stmt.getText(_columnIndexOfMealId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpScore: Int?
          if (_stmt.isNull(_columnIndexOfScore)) {
            _tmpScore = null
          } else {
            _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = InsightEntity(_tmpId,_tmpMealId,_tmpTitle,_tmpBody,_tmpScore,_tmpTags,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by primary key inside a write transaction. An unknown id removes zero rows and raises
   * no error. observeComments for the affected meal re-emits afterwards.
   */
  public override suspend fun deleteComment(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM comments WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // For a DELETE, step() runs the statement to completion, so its Boolean result is not
      // needed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes by id in the same way as deleteComment. It touches only the friends table, so
   * observeFriends re-emits and comment Flows do not.
   */
  public override suspend fun deleteFriend(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM friends WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because booleans and ints are converted inline in the binders and readers
     * above, so no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
