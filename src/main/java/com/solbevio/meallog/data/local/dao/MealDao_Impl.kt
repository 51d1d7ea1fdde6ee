/*
 * Implements MealDao on a Room database, turning meal and attachment entities into SQL rows and
 * back. Writes go through three adapters built once in init: a plain insert and an update for
 * meals, and an insert-then-update upsert for attachments. Reads that return MealWithAttachments
 * walk the meal query twice on one statement. The first pass gathers meal ids into a map,
 * fetchMealAttachments fills each id's list with one IN query, and the statement is then reset so
 * the second pass builds results from the same rows. Flow-returning queries re-run when the tables
 * they name change, and soft deletion hides meals from most reads without removing rows.
 */
package com.solbevio.meallog.data.local.dao

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.solbevio.meallog.data.local.entity.AttachmentEntity
import com.solbevio.meallog.data.local.entity.MealEntity
import com.solbevio.meallog.data.local.entity.MealWithAttachments
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
public class MealDao_Impl(
  __db: RoomDatabase,
) : MealDao {
  /**
   * Database that every operation below runs against; each method passes it to performSuspending
   * or createFlow, which pick a connection and, where asked, open a transaction.
   */
  private val __db: RoomDatabase

  /**
   * Prepared once in init and reused by insertMeal; it holds the SQL text and the binding of all
   * 18 meal columns.
   */
  private val __insertAdapterOfMealEntity: EntityInsertAdapter<MealEntity>

  /**
   * Used by updateMeal; its statement matches rows by id, so it rewrites every column of one
   * existing meal.
   */
  private val __updateAdapterOfMealEntity: EntityDeleteOrUpdateAdapter<MealEntity>

  /**
   * Used by upsertAttachments. Room's upsert adapter first tries the insert, and when that fails
   * on a primary key or unique conflict it runs the update for the same entity instead.
   */
  private val __upsertAdapterOfAttachmentEntity: EntityUpsertAdapter<AttachmentEntity>
  /**
   * Builds all adapters before any DAO method can run; each adapter only stores SQL and a bind
   * function, so no database work happens here.
   */
  init {
    this.__db = __db
    // INSERT OR ABORT makes a duplicate meal id fail with a constraint exception and leaves the
    // table unchanged, rather than replacing the existing row.
    this.__insertAdapterOfMealEntity = object : EntityInsertAdapter<MealEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `meals` (`id`,`ownerId`,`type`,`eatenAt`,`localDate`,`tzOffsetMinutes`,`source`,`visibility`,`mood`,`note`,`portion`,`scene`,`aiLabels`,`aiStatus`,`syncState`,`createdAt`,`updatedAt`,`deletedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions follow the column list in the query above, from 1 for id through 18
      // for deletedAt. Nullable fields bind SQL NULL explicitly, because a text or long bind
      // cannot carry a Kotlin null.
      protected override fun bind(statement: SQLiteStatement, entity: MealEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.ownerId)
        statement.bindText(3, entity.type)
        statement.bindLong(4, entity.eatenAt)
        statement.bindText(5, entity.localDate)
        // The Int offset is widened to Long for SQLite's integer binding and narrowed back with
        // toInt when it is read.
        statement.bindLong(6, entity.tzOffsetMinutes.toLong())
        statement.bindText(7, entity.source)
        statement.bindText(8, entity.visibility)
        val _tmpMood: String? = entity.mood
        if (_tmpMood == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpMood)
        }
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpNote)
        }
        val _tmpPortion: String? = entity.portion
        if (_tmpPortion == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpPortion)
        }
        val _tmpScene: String? = entity.scene
        if (_tmpScene == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpScene)
        }
        val _tmpAiLabels: String? = entity.aiLabels
        if (_tmpAiLabels == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpAiLabels)
        }
        statement.bindText(14, entity.aiStatus)
        statement.bindText(15, entity.syncState)
        statement.bindLong(16, entity.createdAt)
        statement.bindLong(17, entity.updatedAt)
        // A null deletedAt is what every deletedAt IS NULL filter below treats as a live meal; a
        // non-null value marks it soft-deleted.
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpDeletedAt)
        }
      }
    }
    // With UPDATE OR ABORT, new values that break a constraint make the statement throw, and no
    // column changes. When no row has the id, nothing is updated and no error is raised.
    this.__updateAdapterOfMealEntity = object : EntityDeleteOrUpdateAdapter<MealEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `meals` SET `id` = ?,`ownerId` = ?,`type` = ?,`eatenAt` = ?,`localDate` = ?,`tzOffsetMinutes` = ?,`source` = ?,`visibility` = ?,`mood` = ?,`note` = ?,`portion` = ?,`scene` = ?,`aiLabels` = ?,`aiStatus` = ?,`syncState` = ?,`createdAt` = ?,`updatedAt` = ?,`deletedAt` = ? WHERE `id` = ?"

      // Binds the same 18 values as the insert adapter in the same order, then one more for the
      // WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: MealEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.ownerId)
        statement.bindText(3, entity.type)
        statement.bindLong(4, entity.eatenAt)
        statement.bindText(5, entity.localDate)
        statement.bindLong(6, entity.tzOffsetMinutes.toLong())
        statement.bindText(7, entity.source)
        statement.bindText(8, entity.visibility)
        val _tmpMood: String? = entity.mood
        if (_tmpMood == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpMood)
        }
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpNote)
        }
        val _tmpPortion: String? = entity.portion
        if (_tmpPortion == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpPortion)
        }
        val _tmpScene: String? = entity.scene
        if (_tmpScene == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpScene)
        }
        val _tmpAiLabels: String? = entity.aiLabels
        if (_tmpAiLabels == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpAiLabels)
        }
        statement.bindText(14, entity.aiStatus)
        statement.bindText(15, entity.syncState)
        statement.bindLong(16, entity.createdAt)
        statement.bindLong(17, entity.updatedAt)
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpDeletedAt)
        }
        // Parameter 19 feeds WHERE id = ?. Because it is read from the same entity as parameter 1,
        // the row is located by its current id, and the id column is rewritten with the value it
        // already has.
        statement.bindText(19, entity.id)
      }
    }
    // The upsert pairs a plain INSERT with an UPDATE keyed on id. The INSERT has no OR clause, so
    // a duplicate id raises the conflict that the upsert catches.
    this.__upsertAdapterOfAttachmentEntity = EntityUpsertAdapter<AttachmentEntity>(object :
        EntityInsertAdapter<AttachmentEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `meal_attachments` (`id`,`mealId`,`kind`,`localPath`,`thumbLocalPath`,`remotePath`,`blurRemoteUrl`,`width`,`height`,`orderIndex`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 10 follow the attachment column list; the four path and URL fields may be
      // null and then bind NULL.
      protected override fun bind(statement: SQLiteStatement, entity: AttachmentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.mealId)
        statement.bindText(3, entity.kind)
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLocalPath)
        }
        val _tmpThumbLocalPath: String? = entity.thumbLocalPath
        if (_tmpThumbLocalPath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpThumbLocalPath)
        }
        val _tmpRemotePath: String? = entity.remotePath
        if (_tmpRemotePath == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpRemotePath)
        }
        val _tmpBlurRemoteUrl: String? = entity.blurRemoteUrl
        if (_tmpBlurRemoteUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpBlurRemoteUrl)
        }
        // width, height and orderIndex are Ints stored as SQLite integers and narrowed back with
        // toInt on read.
        statement.bindLong(8, entity.width.toLong())
        statement.bindLong(9, entity.height.toLong())
        statement.bindLong(10, entity.orderIndex.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<AttachmentEntity>() {
      // Runs only for attachments whose insert hit a conflict. It rewrites all ten columns of the
      // row with that id, including mealId, so an upsert can move an existing attachment to
      // another meal.
      protected override fun createQuery(): String =
          "UPDATE `meal_attachments` SET `id` = ?,`mealId` = ?,`kind` = ?,`localPath` = ?,`thumbLocalPath` = ?,`remotePath` = ?,`blurRemoteUrl` = ?,`width` = ?,`height` = ?,`orderIndex` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AttachmentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.mealId)
        statement.bindText(3, entity.kind)
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLocalPath)
        }
        val _tmpThumbLocalPath: String? = entity.thumbLocalPath
        if (_tmpThumbLocalPath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpThumbLocalPath)
        }
        val _tmpRemotePath: String? = entity.remotePath
        if (_tmpRemotePath == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpRemotePath)
        }
        val _tmpBlurRemoteUrl: String? = entity.blurRemoteUrl
        if (_tmpBlurRemoteUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpBlurRemoteUrl)
        }
        statement.bindLong(8, entity.width.toLong())
        statement.bindLong(9, entity.height.toLong())
        statement.bindLong(10, entity.orderIndex.toLong())
        // Parameter 11 is the WHERE key, taken from the same entity id as parameter 1.
        statement.bindText(11, entity.id)
      }
    })
  }

  /**
   * performSuspending with isReadOnly false and inTransaction true runs the insert on a writer
   * connection inside its own transaction, so a failed insert leaves nothing behind.
   */
  public override suspend fun insertMeal(meal: MealEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMealEntity.insert(_connection, meal)
  }

  /**
   * Uses the same write mode as insertMeal. The affected-row count returned by handle is
   * discarded, so an update of a missing id completes silently.
   */
  public override suspend fun updateMeal(meal: MealEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfMealEntity.handle(_connection, meal)
  }

  /**
   * Runs the interface's own body for this method inside a single transaction. The database writes
   * made through this DAO during that body either all commit, or all roll back when it throws.
   */
  public override suspend fun saveMealWithAttachments(
    meal: MealEntity,
    attachments: List<AttachmentEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    // super refers to the MealDao interface body; calling it from inside the block keeps any DAO
    // calls it makes on the transaction opened above.
    super@MealDao_Impl.saveMealWithAttachments(meal, attachments)
  }

  /**
   * Each list element is upserted in turn within one write transaction. If an element fails with
   * an error other than a key conflict, the transaction rolls back the elements already written.
   */
  public override suspend fun upsertAttachments(attachments: List<AttachmentEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfAttachmentEntity.upsert(_connection, attachments)
  }

  /**
   * Emits the live meals for one localDate, each with its attachments. createFlow is asked for a
   * transaction so the meal query and the attachment query see the same data. It watches both
   * tables, so editing only an attachment also triggers a new emission.
   */
  public override fun observeByDate(date: String): Flow<List<MealWithAttachments>> {
    // Ties on eatenAt are broken by id: two meals eaten at 100 with ids "b" and "a" always come
    // out as "a" then "b".
    val _sql: String =
        "SELECT * FROM meals WHERE deletedAt IS NULL AND localDate = ? ORDER BY eatenAt ASC, id ASC"
    return createFlow(__db, true, arrayOf("meal_attachments", "meals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        // Column positions are looked up by name once per run; a missing column throws instead of
        // reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfEatenAt: Int = getColumnIndexOrThrow(_stmt, "eatenAt")
        val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
        val _columnIndexOfTzOffsetMinutes: Int = getColumnIndexOrThrow(_stmt, "tzOffsetMinutes")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfVisibility: Int = getColumnIndexOrThrow(_stmt, "visibility")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPortion: Int = getColumnIndexOrThrow(_stmt, "portion")
        val _columnIndexOfScene: Int = getColumnIndexOrThrow(_stmt, "scene")
        val _columnIndexOfAiLabels: Int = getColumnIndexOrThrow(_stmt, "aiLabels")
        val _columnIndexOfAiStatus: Int = getColumnIndexOrThrow(_stmt, "aiStatus")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        // Keyed by meal id; the same list objects filled by fetchMealAttachments end up inside the
        // returned MealWithAttachments.
        val _collectionAttachments: ArrayMap<String, MutableList<AttachmentEntity>> = ArrayMap()
        // First pass collects meal ids so their attachments can be loaded in one query
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          // A repeated id shares the existing list instead of replacing it with a fresh empty one.
          if (!_collectionAttachments.containsKey(_tmpKey)) {
            _collectionAttachments.put(_tmpKey, mutableListOf())
          }
        }
        // reset rewinds the statement to before its first row while keeping the bound date, so the
        // second loop re-reads the same result set.
        _stmt.reset()
        // Must run before the second pass, because the lists it fills are the ones handed to each
        // MealWithAttachments.
        fetchMealAttachments(_connection, _collectionAttachments)
        val _result: MutableList<MealWithAttachments> = mutableListOf()
        // The second pass builds one MealWithAttachments per row, in the order set by the SQL
        // ORDER BY.
        while (_stmt.step()) {
          val _item: MealWithAttachments
          val _tmpMeal: MealEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpEatenAt: Long
          _tmpEatenAt = _stmt.getLong(_columnIndexOfEatenAt)
          val _tmpLocalDate: String
          _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
          val _tmpTzOffsetMinutes: Int
          _tmpTzOffsetMinutes = _stmt.getLong(_columnIndexOfTzOffsetMinutes).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpVisibility: String
          _tmpVisibility = _stmt.getText(_columnIndexOfVisibility)
          // Nullable columns test isNull first, so a SQL NULL becomes a Kotlin null.
          val _tmpMood: String?
          if (_stmt.isNull(_columnIndexOfMood)) {
            _tmpMood = null
          } else {
            _tmpMood = _stmt.getText(_columnIndexOfMood)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpPortion: String?
          if (_stmt.isNull(_columnIndexOfPortion)) {
            _tmpPortion = null
          } else {
            _tmpPortion = _stmt.getText(_columnIndexOfPortion)
          }
          val _tmpScene: String?
          if (_stmt.isNull(_columnIndexOfScene)) {
            _tmpScene = null
          } else {
            _tmpScene = _stmt.getText(_columnIndexOfScene)
          }
          val _tmpAiLabels: String?
          if (_stmt.isNull(_columnIndexOfAiLabels)) {
            _tmpAiLabels = null
          } else {
            _tmpAiLabels = _stmt.getText(_columnIndexOfAiLabels)
          }
          val _tmpAiStatus: String
          _tmpAiStatus = _stmt.getText(_columnIndexOfAiStatus)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          // Arguments are passed positionally in the same order as the columns in the adapters'
          // SQL.
          _tmpMeal =
              MealEntity(_tmpId,_tmpOwnerId,_tmpType,_tmpEatenAt,_tmpLocalDate,_tmpTzOffsetMinutes,_tmpSource,_tmpVisibility,_tmpMood,_tmpNote,_tmpPortion,_tmpScene,_tmpAiLabels,_tmpAiStatus,_tmpSyncState,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          val _tmpAttachmentsCollection: MutableList<AttachmentEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          // getValue cannot miss here: the first pass added a key for every id this pass reads,
          // and a meal with no attachments gets the empty list created there.
          _tmpAttachmentsCollection = _collectionAttachments.getValue(_tmpKey_1)
          _item = MealWithAttachments(_tmpMeal,_tmpAttachmentsCollection)
          _result.add(_item)
        }
        // Returned from the block and emitted by the flow; a date with no live meals emits an
        // empty list.
        _result
      } finally {
        // finally closes the statement on a normal return and on exceptions, including a failed
        // getColumnIndexOrThrow.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the live meal with that id, or null. A soft-deleted meal returns null even though its
   * row still exists.
   */
  public override suspend fun getById(id: String): MealWithAttachments? {
    val _sql: String = "SELECT * FROM meals WHERE id = ? AND deletedAt IS NULL LIMIT 1"
    // Takes a reader connection and opens a transaction, so the meal row and its attachments are
    // read from one consistent state.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfEatenAt: Int = getColumnIndexOrThrow(_stmt, "eatenAt")
        val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
        val _columnIndexOfTzOffsetMinutes: Int = getColumnIndexOrThrow(_stmt, "tzOffsetMinutes")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfVisibility: Int = getColumnIndexOrThrow(_stmt, "visibility")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPortion: Int = getColumnIndexOrThrow(_stmt, "portion")
        val _columnIndexOfScene: Int = getColumnIndexOrThrow(_stmt, "scene")
        val _columnIndexOfAiLabels: Int = getColumnIndexOrThrow(_stmt, "aiLabels")
        val _columnIndexOfAiStatus: Int = getColumnIndexOrThrow(_stmt, "aiStatus")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _collectionAttachments: ArrayMap<String, MutableList<AttachmentEntity>> = ArrayMap()
        // This pass sees at most one row because of LIMIT 1. With no match the map stays empty,
        // and fetchMealAttachments returns at once.
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionAttachments.containsKey(_tmpKey)) {
            _collectionAttachments.put(_tmpKey, mutableListOf())
          }
        }
        _stmt.reset()
        fetchMealAttachments(_connection, _collectionAttachments)
        val _result: MealWithAttachments?
        if (_stmt.step()) {
          val _tmpMeal: MealEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpEatenAt: Long
          _tmpEatenAt = _stmt.getLong(_columnIndexOfEatenAt)
          val _tmpLocalDate: String
          _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
          val _tmpTzOffsetMinutes: Int
          _tmpTzOffsetMinutes = _stmt.getLong(_columnIndexOfTzOffsetMinutes).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpVisibility: String
          _tmpVisibility = _stmt.getText(_columnIndexOfVisibility)
          val _tmpMood: String?
          if (_stmt.isNull(_columnIndexOfMood)) {
            _tmpMood = null
          } else {
            _tmpMood = _stmt.getText(_columnIndexOfMood)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpPortion: String?
          if (_stmt.isNull(_columnIndexOfPortion)) {
            _tmpPortion = null
          } else {
            _tmpPortion = _stmt.getText(_columnIndexOfPortion)
          }
          val _tmpScene: String?
          if (_stmt.isNull(_columnIndexOfScene)) {
            _tmpScene = null
          } else {
            _tmpScene = _stmt.getText(_columnIndexOfScene)
          }
          val _tmpAiLabels: String?
          if (_stmt.isNull(_columnIndexOfAiLabels)) {
            _tmpAiLabels = null
          } else {
            _tmpAiLabels = _stmt.getText(_columnIndexOfAiLabels)
          }
          val _tmpAiStatus: String
          _tmpAiStatus = _stmt.getText(_columnIndexOfAiStatus)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpMeal =
              MealEntity(_tmpId,_tmpOwnerId,_tmpType,_tmpEatenAt,_tmpLocalDate,_tmpTzOffsetMinutes,_tmpSource,_tmpVisibility,_tmpMood,_tmpNote,_tmpPortion,_tmpScene,_tmpAiLabels,_tmpAiStatus,_tmpSyncState,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          val _tmpAttachmentsCollection: MutableList<AttachmentEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          _tmpAttachmentsCollection = _collectionAttachments.getValue(_tmpKey_1)
          _result = MealWithAttachments(_tmpMeal,_tmpAttachmentsCollection)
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
   * Picks the most recent live meal of one type on one date. Sorting eatenAt DESC then id DESC and
   * taking LIMIT 1 means that, of two meals with eatenAt 100 and ids "a" and "b", the one with id
   * "b" is returned.
   */
  public override suspend fun getLatestByDateAndType(date: String, type: String): MealWithAttachments? {
    val _sql: String =
        "SELECT * FROM meals WHERE localDate = ? AND type = ? AND deletedAt IS NULL ORDER BY eatenAt DESC, id DESC LIMIT 1"
    // Uses the same two-pass read as getById, in a read-only transaction.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        _argIndex = 2
        // Parameters bind in the order they appear in the SQL: date first, then type.
        _stmt.bindText(_argIndex, type)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfEatenAt: Int = getColumnIndexOrThrow(_stmt, "eatenAt")
        val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
        val _columnIndexOfTzOffsetMinutes: Int = getColumnIndexOrThrow(_stmt, "tzOffsetMinutes")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfVisibility: Int = getColumnIndexOrThrow(_stmt, "visibility")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPortion: Int = getColumnIndexOrThrow(_stmt, "portion")
        val _columnIndexOfScene: Int = getColumnIndexOrThrow(_stmt, "scene")
        val _columnIndexOfAiLabels: Int = getColumnIndexOrThrow(_stmt, "aiLabels")
        val _columnIndexOfAiStatus: Int = getColumnIndexOrThrow(_stmt, "aiStatus")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _collectionAttachments: ArrayMap<String, MutableList<AttachmentEntity>> = ArrayMap()
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionAttachments.containsKey(_tmpKey)) {
            _collectionAttachments.put(_tmpKey, mutableListOf())
          }
        }
        _stmt.reset()
        fetchMealAttachments(_connection, _collectionAttachments)
        val _result: MealWithAttachments?
        if (_stmt.step()) {
          val _tmpMeal: MealEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpEatenAt: Long
          _tmpEatenAt = _stmt.getLong(_columnIndexOfEatenAt)
          val _tmpLocalDate: String
          _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
          val _tmpTzOffsetMinutes: Int
          _tmpTzOffsetMinutes = _stmt.getLong(_columnIndexOfTzOffsetMinutes).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpVisibility: String
          _tmpVisibility = _stmt.getText(_columnIndexOfVisibility)
          val _tmpMood: String?
          if (_stmt.isNull(_columnIndexOfMood)) {
            _tmpMood = null
          } else {
            _tmpMood = _stmt.getText(_columnIndexOfMood)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpPortion: String?
          if (_stmt.isNull(_columnIndexOfPortion)) {
            _tmpPortion = null
          } else {
            _tmpPortion = _stmt.getText(_columnIndexOfPortion)
          }
          val _tmpScene: String?
          if (_stmt.isNull(_columnIndexOfScene)) {
            _tmpScene = null
          } else {
            _tmpScene = _stmt.getText(_columnIndexOfScene)
          }
          val _tmpAiLabels: String?
          if (_stmt.isNull(_columnIndexOfAiLabels)) {
            _tmpAiLabels = null
          } else {
            _tmpAiLabels = _stmt.getText(_columnIndexOfAiLabels)
          }
          val _tmpAiStatus: String
          _tmpAiStatus = _stmt.getText(_columnIndexOfAiStatus)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpMeal =
              MealEntity(_tmpId,_tmpOwnerId,_tmpType,_tmpEatenAt,_tmpLocalDate,_tmpTzOffsetMinutes,_tmpSource,_tmpVisibility,_tmpMood,_tmpNote,_tmpPortion,_tmpScene,_tmpAiLabels,_tmpAiStatus,_tmpSyncState,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          val _tmpAttachmentsCollection: MutableList<AttachmentEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          _tmpAttachmentsCollection = _collectionAttachments.getValue(_tmpKey_1)
          _result = MealWithAttachments(_tmpMeal,_tmpAttachmentsCollection)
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
   * Returns the id when a row has it, and null otherwise. Unlike the other meal reads there is no
   * deletedAt filter, so a soft-deleted meal still counts as present. It runs read-only without a
   * transaction because it is a single statement.
   */
  public override suspend fun mealRowExists(id: String): String? {
    val _sql: String = "SELECT id FROM meals WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: String?
        if (_stmt.step()) {
          // Column 0 is the only selected column, id.
          _result = if (_stmt.isNull(0)) null else _stmt.getText(0)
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
   * Lists every non-null localPath across all attachments, including those of soft-deleted meals,
   * since meal_attachments has no deletion column and no join is made. Duplicate paths are kept.
   */
  public override suspend fun allLocalPaths(): List<String> {
    val _sql: String = "SELECT localPath FROM meal_attachments WHERE localPath IS NOT NULL"
    // Read-only and without a transaction, since the single statement reads one table.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same shape as allLocalPaths, for thumbnail paths; an attachment with only one of the two paths
   * set appears in just one of the lists.
   */
  public override suspend fun allThumbPaths(): List<String> {
    val _sql: String =
        "SELECT thumbLocalPath FROM meal_attachments WHERE thumbLocalPath IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns whole attachment rows that have at least one local file path, again without regard to
   * the parent meal's deletion state.
   */
  public override suspend fun attachmentsWithFiles(): List<AttachmentEntity> {
    val _sql: String =
        "SELECT * FROM meal_attachments WHERE localPath IS NOT NULL OR thumbLocalPath IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMealId: Int = getColumnIndexOrThrow(_stmt, "mealId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfThumbLocalPath: Int = getColumnIndexOrThrow(_stmt, "thumbLocalPath")
        val _columnIndexOfRemotePath: Int = getColumnIndexOrThrow(_stmt, "remotePath")
        val _columnIndexOfBlurRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "blurRemoteUrl")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _result: MutableList<AttachmentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AttachmentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMealId: String
          _tmpMealId = _stmt.getText(_columnIndexOfMealId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpThumbLocalPath: String?
          if (_stmt.isNull(_columnIndexOfThumbLocalPath)) {
            _tmpThumbLocalPath = null
          } else {
            _tmpThumbLocalPath = _stmt.getText(_columnIndexOfThumbLocalPath)
          }
          val _tmpRemotePath: String?
          if (_stmt.isNull(_columnIndexOfRemotePath)) {
            _tmpRemotePath = null
          } else {
            _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath)
          }
          val _tmpBlurRemoteUrl: String?
          if (_stmt.isNull(_columnIndexOfBlurRemoteUrl)) {
            _tmpBlurRemoteUrl = null
          } else {
            _tmpBlurRemoteUrl = _stmt.getText(_columnIndexOfBlurRemoteUrl)
          }
          val _tmpWidth: Int
          // Narrowed from SQLite's 64-bit integers to Int, as in the other readers.
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          _item =
              AttachmentEntity(_tmpId,_tmpMealId,_tmpKind,_tmpLocalPath,_tmpThumbLocalPath,_tmpRemotePath,_tmpBlurRemoteUrl,_tmpWidth,_tmpHeight,_tmpOrderIndex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every meal row, including soft-deleted ones, since there is no WHERE clause.
   */
  public override suspend fun totalMealCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM meals"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even on an empty table, so an empty table gives 0 through the
        // count itself; the else branch only covers a statement that returns no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the distinct dates of live meals whose localDate starts with prefix. With prefix "ab",
   * the dates "abc" and "abd" match and "xab" does not. LIKE also treats % and _ inside prefix as
   * wildcards and ignores ASCII case. No ORDER BY is given, so the list order is whatever SQLite
   * returns.
   */
  public override fun observeDatesWithMeals(prefix: String): Flow<List<String>> {
    val _sql: String =
        "SELECT DISTINCT localDate FROM meals WHERE deletedAt IS NULL AND localDate LIKE ? || '%'"
    // No transaction is requested, and only the meals table is watched, because the query reads
    // that one table in one statement.
    return createFlow(__db, false, arrayOf("meals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts live meals whose localDate starts with prefix, with the same LIKE matching as
   * observeDatesWithMeals, and re-emits whenever meals changes.
   */
  public override fun observeMealCountInMonth(prefix: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM meals WHERE deletedAt IS NULL AND localDate LIKE ? || '%'"
    return createFlow(__db, false, arrayOf("meals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks the meal deleted by setting deletedAt and updatedAt to the same now value instead of
   * removing the row; its attachments stay in place. An unknown id updates nothing and raises no
   * error.
   */
  public override suspend fun softDelete(
    id: String,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE meals SET deletedAt = ?, updatedAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      // A single step executes the UPDATE; there is no result row to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes one attachment row permanently; deleting an id that does not exist does nothing.
   */
  public override suspend fun deleteAttachment(attachmentId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM meal_attachments WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, attachmentId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Rewrites only the two local path columns of one attachment. Passing null clears a column, so a
   * caller must pass the current value to keep one.
   */
  public override suspend fun updateAttachmentPaths(
    id: String,
    localPath: String?,
    thumbLocalPath: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE meal_attachments SET localPath = ?, thumbLocalPath = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (localPath == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, localPath)
      }
      _argIndex = 2
      if (thumbLocalPath == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, thumbLocalPath)
      }
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Fills the lists in _map with the attachments whose mealId is a key of the map. Callers create
   * one list per meal id beforehand. Rows are appended in the order SQLite returns them, since the
   * query has no ORDER BY, so the lists are not sorted by orderIndex.
   */
  private fun fetchMealAttachments(_connection: SQLiteConnection,
      _map: ArrayMap<String, MutableList<AttachmentEntity>>) {
    val __mapKeySet: Set<String> = _map.keys
    // An empty key set returns before any SQL is built, which avoids an empty IN ().
    if (__mapKeySet.isEmpty()) {
      return
    }
    // Split large key sets so each query stays within SQLite's bound-parameter limit
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        fetchMealAttachments(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`mealId`,`kind`,`localPath`,`thumbLocalPath`,`remotePath`,`blurRemoteUrl`,`width`,`height`,`orderIndex` FROM `meal_attachments` WHERE `mealId` IN (")
    val _inputSize: Int = __mapKeySet.size
    // Appends one ? per key, separated by commas, so three keys give IN (?,?,?), and the loop
    // below binds positions 1 to 3 in key-set order.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in __mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // mealId is the second selected column, so this is 1; the -1 check would return with the
      // lists left empty if the column were absent.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "mealId")
      if (_itemKeyIndex == -1) {
        return
      }
      // Fixed positions hold because the SELECT above names its columns explicitly in this order.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfMealId: Int = 1
      val _columnIndexOfKind: Int = 2
      val _columnIndexOfLocalPath: Int = 3
      val _columnIndexOfThumbLocalPath: Int = 4
      val _columnIndexOfRemotePath: Int = 5
      val _columnIndexOfBlurRemoteUrl: Int = 6
      val _columnIndexOfWidth: Int = 7
      val _columnIndexOfHeight: Int = 8
      val _columnIndexOfOrderIndex: Int = 9
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        // The IN clause limits rows to map keys, so the lookup normally finds a list; a row with a
        // missing key is skipped rather than dereferenced.
        val _tmpRelation: MutableList<AttachmentEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: AttachmentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMealId: String
          _tmpMealId = _stmt.getText(_columnIndexOfMealId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpThumbLocalPath: String?
          if (_stmt.isNull(_columnIndexOfThumbLocalPath)) {
            _tmpThumbLocalPath = null
          } else {
            _tmpThumbLocalPath = _stmt.getText(_columnIndexOfThumbLocalPath)
          }
          val _tmpRemotePath: String?
          if (_stmt.isNull(_columnIndexOfRemotePath)) {
            _tmpRemotePath = null
          } else {
            _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath)
          }
          val _tmpBlurRemoteUrl: String?
          if (_stmt.isNull(_columnIndexOfBlurRemoteUrl)) {
            _tmpBlurRemoteUrl = null
          } else {
            _tmpBlurRemoteUrl = _stmt.getText(_columnIndexOfBlurRemoteUrl)
          }
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          _item_1 =
              AttachmentEntity(_tmpId,_tmpMealId,_tmpKind,_tmpLocalPath,_tmpThumbLocalPath,_tmpRemotePath,_tmpBlurRemoteUrl,_tmpWidth,_tmpHeight,_tmpOrderIndex)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      // Closes the statement even on the early -1 return above, since that return sits inside the
      // try.
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list: every column here binds and reads directly as String, Long or Int, so
     * no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
