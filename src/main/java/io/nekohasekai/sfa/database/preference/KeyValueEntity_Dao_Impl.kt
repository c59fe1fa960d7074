package io.nekohasekai.sfa.database.preference

import a3.a_2
import a3.c_2
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import kotlin.reflect.KClass
import n5.e_2
import v6.r_2
import w3.d_2

@Suppress("unused")
class KeyValueEntity_Dao_Impl(private val __db: RoomDatabase) : KeyValueEntity.Dao {
  private val __insertAdapterOfKeyValueEntity: EntityInsertAdapter<KeyValueEntity>

  private val __insertAbortAdapterOfKeyValueEntity: EntityInsertAdapter<KeyValueEntity>

  init {
    this.__insertAdapterOfKeyValueEntity = object : EntityInsertAdapter<KeyValueEntity>() {
      // When an insert hits a uniqueness conflict, REPLACE deletes the clashing row and inserts
      // this one. So put overwrites a stored value instead of failing.
      public override fun createQuery(): String = "INSERT OR REPLACE INTO `KeyValueEntity` (`key`,`valueType`,`value`) VALUES (?,?,?)"

      public override fun bind(statement: c_2, entity: KeyValueEntity) {
        // Bind indices follow the column order in the query: 1 is key, 2 is valueType and 3 is
        // value.
        statement.s(1, entity.key)
        statement.c(2, entity.valueType.toLong())
        statement.f(entity.value, 3)
      }
    }
    this.__insertAbortAdapterOfKeyValueEntity = object : EntityInsertAdapter<KeyValueEntity>() {
      // ABORT makes a conflicting row fail the statement. So insert(list) never overwrites an
      // existing entry the way put does.
      public override fun createQuery(): String = "INSERT OR ABORT INTO `KeyValueEntity` (`key`,`valueType`,`value`) VALUES (?,?,?)"

      public override fun bind(statement: c_2, entity: KeyValueEntity) {
        statement.s(1, entity.key)
        statement.c(2, entity.valueType.toLong())
        statement.f(entity.value, 3)
      }
    }
  }

  /**
   * Writes pass false, true to j8.l_2.C, while get and all pass true, false. A new method should
   * use the same pair as others of its kind.
   */
  public override fun put(value: KeyValueEntity): Long = j8.l_2.C(__db, false, true) { _connection ->
    putEntity(this, value, _connection)
  }

  public override fun get(key: String): KeyValueEntity? = j8.l_2.C(__db, true, false) { _connection ->
    getByKey(key, _connection)
  }

  public override fun delete(key: String): Int = j8.l_2.C(__db, false, true) { _connection ->
    deleteByKey(key, _connection)
  }

  public override fun reset(): Int = j8.l_2.C(__db, false, true) { _connection ->
    deleteAll(_connection)
  }

  public override fun insert(list: List<KeyValueEntity>) : Unit = j8.l_2.C(__db, false, true) { _connection ->
    insertList(this, list, _connection)
  }

  public override fun all(): List<KeyValueEntity> = j8.l_2.C(__db, true, false) { _connection ->
    selectAll(_connection)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> {
      return r_2.N
    }

    private fun putEntity(impl: KeyValueEntity_Dao_Impl, entity: KeyValueEntity, _connection: a_2): Long {
      return impl.__insertAdapterOfKeyValueEntity.insertAndReturnId(_connection, entity)
    }

    private fun getByKey(key: String, _connection: a_2): KeyValueEntity? {
      return queryByKey("SELECT * FROM KeyValueEntity WHERE `key` = ?", key, _connection)
    }

    private fun deleteByKey(key: String, _connection: a_2): Int {
      return executeDeleteByKey("DELETE FROM KeyValueEntity WHERE `key` = ?", key, _connection)
    }

    private fun deleteAll(_connection: a_2): Int {
      // With no WHERE clause, this removes every row, and reset returns how many there were.
      return executeDeleteAll("DELETE FROM KeyValueEntity", _connection)
    }

    private fun insertList(
      impl: KeyValueEntity_Dao_Impl,
      entities: List<KeyValueEntity>,
      _connection: a_2
    ) {
      impl.__insertAbortAdapterOfKeyValueEntity.insert(_connection, entities)
    }

    private fun selectAll(_connection: a_2): List<KeyValueEntity> {
      // There is no ORDER BY, so SQL guarantees no row order.
      return queryAll("SELECT * FROM KeyValueEntity", _connection)
    }

    private fun queryByKey(
      sql: String,
      key: String,
      _connection: a_2
    ): KeyValueEntity? {
      val _stmt: c_2 = _connection.f0(sql)
      try {
        var _argIndex: Int = 1
        _stmt.s(_argIndex, key)
        val _cursorIndexOfKey: Int = d_2.q(_stmt, "key")
        val _cursorIndexOfValueType: Int = d_2.q(_stmt, "valueType")
        val _cursorIndexOfValue: Int = d_2.q(_stmt, "value")
        // At most one row is read here. If there is none, the result is null.
        val _result: KeyValueEntity?
        if (_stmt.R()) {
          _result = KeyValueEntity()
          _result.key = _stmt.n(_cursorIndexOfKey)
          // valueType is written with toLong and narrowed back to Int here.
          _result.valueType = _stmt.p(_cursorIndexOfValueType).toInt()
          _result.value = _stmt.T(_cursorIndexOfValue)
        } else {
          _result = null
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    private fun executeDeleteByKey(
      sql: String,
      key: String,
      _connection: a_2
    ): Int {
      val _stmt: c_2 = _connection.f0(sql)
      try {
        var _argIndex: Int = 1
        _stmt.s(_argIndex, key)
        _stmt.R()
        // number of rows changed by the statement
        return e_2.s(_connection)
      } finally {
        _stmt.close()
      }
    }

    private fun executeDeleteAll(sql: String, _connection: a_2): Int {
      val _stmt: c_2 = _connection.f0(sql)
      try {
        _stmt.R()
        // number of rows changed by the statement
        return e_2.s(_connection)
      } finally {
        _stmt.close()
      }
    }

    private fun queryAll(sql: String, _connection: a_2): List<KeyValueEntity> {
      val _stmt: c_2 = _connection.f0(sql)
      try {
        val _cursorIndexOfKey: Int = d_2.q(_stmt, "key")
        val _cursorIndexOfValueType: Int = d_2.q(_stmt, "valueType")
        val _cursorIndexOfValue: Int = d_2.q(_stmt, "value")
        // An empty table yields an empty list, never null.
        val _result: MutableList<KeyValueEntity> = mutableListOf()
        while (_stmt.R()) {
          val _item: KeyValueEntity
          _item = KeyValueEntity()
          _item.key = _stmt.n(_cursorIndexOfKey)
          _item.valueType = _stmt.p(_cursorIndexOfValueType).toInt()
          _item.value = _stmt.T(_cursorIndexOfValue)
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }
  }
}
