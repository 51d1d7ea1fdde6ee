package com.solbevio.meallog.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.solbevio.meallog.data.local.NutritionEntity

import javax.annotation.processing.Generated

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "ABSTRACT_SUPER_CALL_WARNING", "ABSTRACT_PROPERTY_WARNING")
@Generated(value = ["androidx.room.RoomProcessor"])
class NutritionDao_Impl(
  __db: RoomDatabase,
) : NutritionDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfNutritionEntity: EntityUpsertAdapter<NutritionEntity> =
      EntityUpsertAdapter<NutritionEntity>(object : EntityInsertAdapter<NutritionEntity>() {
    protected override fun createQuery(): String =
        "INSERT INTO `meal_nutrition` (`key`,`isGroup`,`dish`,`confidence`,`kcalLow`,`kcalHigh`,`proteinLow`,`proteinHigh`,`fatLow`,`fatHigh`,`carbLow`,`carbHigh`,`itemsJson`,`unresolvedJson`,`verdict`,`verdictLabel`,`verdictTone`,`deltasJson`,`adviceSummary`,`adviceTipsJson`,`adviceSwapsJson`,`targetKcal`,`targetProtein`,`targetFat`,`targetCarb`,`count`,`analyzedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: NutritionEntity) {
        statement.bindText(1, entity.key)
        val _tmp: Int = if (entity.isGroup) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindText(3, entity.dish)
        statement.bindText(4, entity.confidence)
        statement.bindLong(5, entity.kcalLow.toLong())
        statement.bindLong(6, entity.kcalHigh.toLong())
        statement.bindLong(7, entity.proteinLow.toLong())
        statement.bindLong(8, entity.proteinHigh.toLong())
        statement.bindLong(9, entity.fatLow.toLong())
        statement.bindLong(10, entity.fatHigh.toLong())
        statement.bindLong(11, entity.carbLow.toLong())
        statement.bindLong(12, entity.carbHigh.toLong())
        statement.bindText(13, entity.itemsJson)
        statement.bindText(14, entity.unresolvedJson)
        statement.bindText(15, entity.verdict)
        statement.bindText(16, entity.verdictLabel)
        statement.bindText(17, entity.verdictTone)
        statement.bindText(18, entity.deltasJson)
        statement.bindText(19, entity.adviceSummary)
        statement.bindText(20, entity.adviceTipsJson)
        statement.bindText(21, entity.adviceSwapsJson)
        val _tmpTargetKcal: Int? = entity.targetKcal
        if (_tmpTargetKcal == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpTargetKcal.toLong())
        }
        val _tmpTargetProtein: Int? = entity.targetProtein
        if (_tmpTargetProtein == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpTargetProtein.toLong())
        }
        val _tmpTargetFat: Int? = entity.targetFat
        if (_tmpTargetFat == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpTargetFat.toLong())
        }
        val _tmpTargetCarb: Int? = entity.targetCarb
        if (_tmpTargetCarb == null) {
          statement.bindNull(25)
        } else {
          statement.bindLong(25, _tmpTargetCarb.toLong())
        }
        statement.bindLong(26, entity.count.toLong())
        statement.bindLong(27, entity.analyzedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<NutritionEntity>() {
    protected override fun createQuery(): String =
        "UPDATE `meal_nutrition` SET `key` = ?,`isGroup` = ?,`dish` = ?,`confidence` = ?,`kcalLow` = ?,`kcalHigh` = ?,`proteinLow` = ?,`proteinHigh` = ?,`fatLow` = ?,`fatHigh` = ?,`carbLow` = ?,`carbHigh` = ?,`itemsJson` = ?,`unresolvedJson` = ?,`verdict` = ?,`verdictLabel` = ?,`verdictTone` = ?,`deltasJson` = ?,`adviceSummary` = ?,`adviceTipsJson` = ?,`adviceSwapsJson` = ?,`targetKcal` = ?,`targetProtein` = ?,`targetFat` = ?,`targetCarb` = ?,`count` = ?,`analyzedAt` = ? WHERE `key` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: NutritionEntity) {
        statement.bindText(1, entity.key)
        val _tmp: Int = if (entity.isGroup) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindText(3, entity.dish)
        statement.bindText(4, entity.confidence)
        statement.bindLong(5, entity.kcalLow.toLong())
        statement.bindLong(6, entity.kcalHigh.toLong())
        statement.bindLong(7, entity.proteinLow.toLong())
        statement.bindLong(8, entity.proteinHigh.toLong())
        statement.bindLong(9, entity.fatLow.toLong())
        statement.bindLong(10, entity.fatHigh.toLong())
        statement.bindLong(11, entity.carbLow.toLong())
        statement.bindLong(12, entity.carbHigh.toLong())
        statement.bindText(13, entity.itemsJson)
        statement.bindText(14, entity.unresolvedJson)
        statement.bindText(15, entity.verdict)
        statement.bindText(16, entity.verdictLabel)
        statement.bindText(17, entity.verdictTone)
        statement.bindText(18, entity.deltasJson)
        statement.bindText(19, entity.adviceSummary)
        statement.bindText(20, entity.adviceTipsJson)
        statement.bindText(21, entity.adviceSwapsJson)
        val _tmpTargetKcal: Int? = entity.targetKcal
        if (_tmpTargetKcal == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpTargetKcal.toLong())
        }
        val _tmpTargetProtein: Int? = entity.targetProtein
        if (_tmpTargetProtein == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpTargetProtein.toLong())
        }
        val _tmpTargetFat: Int? = entity.targetFat
        if (_tmpTargetFat == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpTargetFat.toLong())
        }
        val _tmpTargetCarb: Int? = entity.targetCarb
        if (_tmpTargetCarb == null) {
          statement.bindNull(25)
        } else {
          statement.bindLong(25, _tmpTargetCarb.toLong())
        }
        statement.bindLong(26, entity.count.toLong())
        statement.bindLong(27, entity.analyzedAt)
        statement.bindText(28, entity.key)
      }
    })

  init {
    this.__db = __db
  }

  public override suspend fun upsert(entity: NutritionEntity) {
    performSuspending(__db, false, true) { _connection ->
      __upsertAdapterOfNutritionEntity.upsert(_connection, entity)
    }
  }

  public override fun observeByDate(date: String): Flow<List<NutritionEntity>> {
    val _sql: String =
        "SELECT n.* FROM meal_nutrition AS n INNER JOIN meals AS m ON m.id = n.key WHERE m.localDate = ? AND m.deletedAt IS NULL"
    return createFlow(__db, false, arrayOf("meal_nutrition", "meals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _columnIndexOfDish: Int = getColumnIndexOrThrow(_stmt, "dish")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfKcalLow: Int = getColumnIndexOrThrow(_stmt, "kcalLow")
        val _columnIndexOfKcalHigh: Int = getColumnIndexOrThrow(_stmt, "kcalHigh")
        val _columnIndexOfProteinLow: Int = getColumnIndexOrThrow(_stmt, "proteinLow")
        val _columnIndexOfProteinHigh: Int = getColumnIndexOrThrow(_stmt, "proteinHigh")
        val _columnIndexOfFatLow: Int = getColumnIndexOrThrow(_stmt, "fatLow")
        val _columnIndexOfFatHigh: Int = getColumnIndexOrThrow(_stmt, "fatHigh")
        val _columnIndexOfCarbLow: Int = getColumnIndexOrThrow(_stmt, "carbLow")
        val _columnIndexOfCarbHigh: Int = getColumnIndexOrThrow(_stmt, "carbHigh")
        val _columnIndexOfItemsJson: Int = getColumnIndexOrThrow(_stmt, "itemsJson")
        val _columnIndexOfUnresolvedJson: Int = getColumnIndexOrThrow(_stmt, "unresolvedJson")
        val _columnIndexOfVerdict: Int = getColumnIndexOrThrow(_stmt, "verdict")
        val _columnIndexOfVerdictLabel: Int = getColumnIndexOrThrow(_stmt, "verdictLabel")
        val _columnIndexOfVerdictTone: Int = getColumnIndexOrThrow(_stmt, "verdictTone")
        val _columnIndexOfDeltasJson: Int = getColumnIndexOrThrow(_stmt, "deltasJson")
        val _columnIndexOfAdviceSummary: Int = getColumnIndexOrThrow(_stmt, "adviceSummary")
        val _columnIndexOfAdviceTipsJson: Int = getColumnIndexOrThrow(_stmt, "adviceTipsJson")
        val _columnIndexOfAdviceSwapsJson: Int = getColumnIndexOrThrow(_stmt, "adviceSwapsJson")
        val _columnIndexOfTargetKcal: Int = getColumnIndexOrThrow(_stmt, "targetKcal")
        val _columnIndexOfTargetProtein: Int = getColumnIndexOrThrow(_stmt, "targetProtein")
        val _columnIndexOfTargetFat: Int = getColumnIndexOrThrow(_stmt, "targetFat")
        val _columnIndexOfTargetCarb: Int = getColumnIndexOrThrow(_stmt, "targetCarb")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _columnIndexOfAnalyzedAt: Int = getColumnIndexOrThrow(_stmt, "analyzedAt")
        val _result: MutableList<NutritionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: NutritionEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpIsGroup: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp != 0
          val _tmpDish: String
          _tmpDish = _stmt.getText(_columnIndexOfDish)
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpKcalLow: Int
          _tmpKcalLow = _stmt.getLong(_columnIndexOfKcalLow).toInt()
          val _tmpKcalHigh: Int
          _tmpKcalHigh = _stmt.getLong(_columnIndexOfKcalHigh).toInt()
          val _tmpProteinLow: Int
          _tmpProteinLow = _stmt.getLong(_columnIndexOfProteinLow).toInt()
          val _tmpProteinHigh: Int
          _tmpProteinHigh = _stmt.getLong(_columnIndexOfProteinHigh).toInt()
          val _tmpFatLow: Int
          _tmpFatLow = _stmt.getLong(_columnIndexOfFatLow).toInt()
          val _tmpFatHigh: Int
          _tmpFatHigh = _stmt.getLong(_columnIndexOfFatHigh).toInt()
          val _tmpCarbLow: Int
          _tmpCarbLow = _stmt.getLong(_columnIndexOfCarbLow).toInt()
          val _tmpCarbHigh: Int
          _tmpCarbHigh = _stmt.getLong(_columnIndexOfCarbHigh).toInt()
          val _tmpItemsJson: String
          _tmpItemsJson = _stmt.getText(_columnIndexOfItemsJson)
          val _tmpUnresolvedJson: String
          _tmpUnresolvedJson = _stmt.getText(_columnIndexOfUnresolvedJson)
          val _tmpVerdict: String
          _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
          val _tmpVerdictLabel: String
          _tmpVerdictLabel = _stmt.getText(_columnIndexOfVerdictLabel)
          val _tmpVerdictTone: String
          _tmpVerdictTone = _stmt.getText(_columnIndexOfVerdictTone)
          val _tmpDeltasJson: String
          _tmpDeltasJson = _stmt.getText(_columnIndexOfDeltasJson)
          val _tmpAdviceSummary: String
          _tmpAdviceSummary = _stmt.getText(_columnIndexOfAdviceSummary)
          val _tmpAdviceTipsJson: String
          _tmpAdviceTipsJson = _stmt.getText(_columnIndexOfAdviceTipsJson)
          val _tmpAdviceSwapsJson: String
          _tmpAdviceSwapsJson = _stmt.getText(_columnIndexOfAdviceSwapsJson)
          val _tmpTargetKcal: Int?
          if (_stmt.isNull(_columnIndexOfTargetKcal)) {
            _tmpTargetKcal = null
          } else {
            _tmpTargetKcal = _stmt.getLong(_columnIndexOfTargetKcal).toInt()
          }
          val _tmpTargetProtein: Int?
          if (_stmt.isNull(_columnIndexOfTargetProtein)) {
            _tmpTargetProtein = null
          } else {
            _tmpTargetProtein = _stmt.getLong(_columnIndexOfTargetProtein).toInt()
          }
          val _tmpTargetFat: Int?
          if (_stmt.isNull(_columnIndexOfTargetFat)) {
            _tmpTargetFat = null
          } else {
            _tmpTargetFat = _stmt.getLong(_columnIndexOfTargetFat).toInt()
          }
          val _tmpTargetCarb: Int?
          if (_stmt.isNull(_columnIndexOfTargetCarb)) {
            _tmpTargetCarb = null
          } else {
            _tmpTargetCarb = _stmt.getLong(_columnIndexOfTargetCarb).toInt()
          }
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          val _tmpAnalyzedAt: Long
          _tmpAnalyzedAt = _stmt.getLong(_columnIndexOfAnalyzedAt)
          _item =
              NutritionEntity(_tmpKey,_tmpIsGroup,_tmpDish,_tmpConfidence,_tmpKcalLow,_tmpKcalHigh,_tmpProteinLow,_tmpProteinHigh,_tmpFatLow,_tmpFatHigh,_tmpCarbLow,_tmpCarbHigh,_tmpItemsJson,_tmpUnresolvedJson,_tmpVerdict,_tmpVerdictLabel,_tmpVerdictTone,_tmpDeltasJson,_tmpAdviceSummary,_tmpAdviceTipsJson,_tmpAdviceSwapsJson,_tmpTargetKcal,_tmpTargetProtein,_tmpTargetFat,_tmpTargetCarb,_tmpCount,_tmpAnalyzedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(key: String): NutritionEntity? {
    val _sql: String = "SELECT * FROM meal_nutrition WHERE `key` = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _columnIndexOfDish: Int = getColumnIndexOrThrow(_stmt, "dish")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfKcalLow: Int = getColumnIndexOrThrow(_stmt, "kcalLow")
        val _columnIndexOfKcalHigh: Int = getColumnIndexOrThrow(_stmt, "kcalHigh")
        val _columnIndexOfProteinLow: Int = getColumnIndexOrThrow(_stmt, "proteinLow")
        val _columnIndexOfProteinHigh: Int = getColumnIndexOrThrow(_stmt, "proteinHigh")
        val _columnIndexOfFatLow: Int = getColumnIndexOrThrow(_stmt, "fatLow")
        val _columnIndexOfFatHigh: Int = getColumnIndexOrThrow(_stmt, "fatHigh")
        val _columnIndexOfCarbLow: Int = getColumnIndexOrThrow(_stmt, "carbLow")
        val _columnIndexOfCarbHigh: Int = getColumnIndexOrThrow(_stmt, "carbHigh")
        val _columnIndexOfItemsJson: Int = getColumnIndexOrThrow(_stmt, "itemsJson")
        val _columnIndexOfUnresolvedJson: Int = getColumnIndexOrThrow(_stmt, "unresolvedJson")
        val _columnIndexOfVerdict: Int = getColumnIndexOrThrow(_stmt, "verdict")
        val _columnIndexOfVerdictLabel: Int = getColumnIndexOrThrow(_stmt, "verdictLabel")
        val _columnIndexOfVerdictTone: Int = getColumnIndexOrThrow(_stmt, "verdictTone")
        val _columnIndexOfDeltasJson: Int = getColumnIndexOrThrow(_stmt, "deltasJson")
        val _columnIndexOfAdviceSummary: Int = getColumnIndexOrThrow(_stmt, "adviceSummary")
        val _columnIndexOfAdviceTipsJson: Int = getColumnIndexOrThrow(_stmt, "adviceTipsJson")
        val _columnIndexOfAdviceSwapsJson: Int = getColumnIndexOrThrow(_stmt, "adviceSwapsJson")
        val _columnIndexOfTargetKcal: Int = getColumnIndexOrThrow(_stmt, "targetKcal")
        val _columnIndexOfTargetProtein: Int = getColumnIndexOrThrow(_stmt, "targetProtein")
        val _columnIndexOfTargetFat: Int = getColumnIndexOrThrow(_stmt, "targetFat")
        val _columnIndexOfTargetCarb: Int = getColumnIndexOrThrow(_stmt, "targetCarb")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _columnIndexOfAnalyzedAt: Int = getColumnIndexOrThrow(_stmt, "analyzedAt")
        val _result: NutritionEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpIsGroup: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp != 0
          val _tmpDish: String
          _tmpDish = _stmt.getText(_columnIndexOfDish)
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpKcalLow: Int
          _tmpKcalLow = _stmt.getLong(_columnIndexOfKcalLow).toInt()
          val _tmpKcalHigh: Int
          _tmpKcalHigh = _stmt.getLong(_columnIndexOfKcalHigh).toInt()
          val _tmpProteinLow: Int
          _tmpProteinLow = _stmt.getLong(_columnIndexOfProteinLow).toInt()
          val _tmpProteinHigh: Int
          _tmpProteinHigh = _stmt.getLong(_columnIndexOfProteinHigh).toInt()
          val _tmpFatLow: Int
          _tmpFatLow = _stmt.getLong(_columnIndexOfFatLow).toInt()
          val _tmpFatHigh: Int
          _tmpFatHigh = _stmt.getLong(_columnIndexOfFatHigh).toInt()
          val _tmpCarbLow: Int
          _tmpCarbLow = _stmt.getLong(_columnIndexOfCarbLow).toInt()
          val _tmpCarbHigh: Int
          _tmpCarbHigh = _stmt.getLong(_columnIndexOfCarbHigh).toInt()
          val _tmpItemsJson: String
          _tmpItemsJson = _stmt.getText(_columnIndexOfItemsJson)
          val _tmpUnresolvedJson: String
          _tmpUnresolvedJson = _stmt.getText(_columnIndexOfUnresolvedJson)
          val _tmpVerdict: String
          _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
          val _tmpVerdictLabel: String
          _tmpVerdictLabel = _stmt.getText(_columnIndexOfVerdictLabel)
          val _tmpVerdictTone: String
          _tmpVerdictTone = _stmt.getText(_columnIndexOfVerdictTone)
          val _tmpDeltasJson: String
          _tmpDeltasJson = _stmt.getText(_columnIndexOfDeltasJson)
          val _tmpAdviceSummary: String
          _tmpAdviceSummary = _stmt.getText(_columnIndexOfAdviceSummary)
          val _tmpAdviceTipsJson: String
          _tmpAdviceTipsJson = _stmt.getText(_columnIndexOfAdviceTipsJson)
          val _tmpAdviceSwapsJson: String
          _tmpAdviceSwapsJson = _stmt.getText(_columnIndexOfAdviceSwapsJson)
          val _tmpTargetKcal: Int?
          if (_stmt.isNull(_columnIndexOfTargetKcal)) {
            _tmpTargetKcal = null
          } else {
            _tmpTargetKcal = _stmt.getLong(_columnIndexOfTargetKcal).toInt()
          }
          val _tmpTargetProtein: Int?
          if (_stmt.isNull(_columnIndexOfTargetProtein)) {
            _tmpTargetProtein = null
          } else {
            _tmpTargetProtein = _stmt.getLong(_columnIndexOfTargetProtein).toInt()
          }
          val _tmpTargetFat: Int?
          if (_stmt.isNull(_columnIndexOfTargetFat)) {
            _tmpTargetFat = null
          } else {
            _tmpTargetFat = _stmt.getLong(_columnIndexOfTargetFat).toInt()
          }
          val _tmpTargetCarb: Int?
          if (_stmt.isNull(_columnIndexOfTargetCarb)) {
            _tmpTargetCarb = null
          } else {
            _tmpTargetCarb = _stmt.getLong(_columnIndexOfTargetCarb).toInt()
          }
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          val _tmpAnalyzedAt: Long
          _tmpAnalyzedAt = _stmt.getLong(_columnIndexOfAnalyzedAt)
          _result =
              NutritionEntity(_tmpKey,_tmpIsGroup,_tmpDish,_tmpConfidence,_tmpKcalLow,_tmpKcalHigh,_tmpProteinLow,_tmpProteinHigh,_tmpFatLow,_tmpFatHigh,_tmpCarbLow,_tmpCarbHigh,_tmpItemsJson,_tmpUnresolvedJson,_tmpVerdict,_tmpVerdictLabel,_tmpVerdictTone,_tmpDeltasJson,_tmpAdviceSummary,_tmpAdviceTipsJson,_tmpAdviceSwapsJson,_tmpTargetKcal,_tmpTargetProtein,_tmpTargetFat,_tmpTargetCarb,_tmpCount,_tmpAnalyzedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(key: String) {
    val _sql: String = "DELETE FROM meal_nutrition WHERE `key` = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
