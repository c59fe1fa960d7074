/*
 * Stores and reads key-value preference rows in a Room database. Each public DAO method wraps one
 * private companion helper in performBlocking, which supplies an SQLiteConnection. The helpers
 * prepare SQL, bind the key, step the statement, and either map columns into KeyValueEntity
 * objects or report a changed-row count. The two insert adapters built in init bind the same three
 * columns and differ only in conflict policy. Every prepared statement is closed in a finally
 * block, so it is released even when binding, stepping or reading throws.
 */
package io.nekohasekai.sfa.database.preference

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("unused")
class KeyValueEntity_Dao_Impl(private val __db: RoomDatabase) : KeyValueEntity.Dao {
  /**
   * Adapter used by put; a row that hits a constraint conflict is replaced rather than making the
   * insert fail.
   */
  private val __insertAdapterOfKeyValueEntity: EntityInsertAdapter<KeyValueEntity>

  /**
   * Adapter used by insert; a constraint conflict aborts the statement with an exception instead
   * of overwriting.
   */
  private val __insertAbortAdapterOfKeyValueEntity: EntityInsertAdapter<KeyValueEntity>

  init {
    this.__insertAdapterOfKeyValueEntity = object : EntityInsertAdapter<KeyValueEntity>() {
      public override fun createQuery(): String = "INSERT OR REPLACE INTO `KeyValueEntity` (`key`,`valueType`,`value`) VALUES (?,?,?)"

      public override fun bind(statement: SQLiteStatement, entity: KeyValueEntity) {
        // Bind indices follow the placeholder order in the query: 1 is key, 2 is valueType widened
        // to Long, 3 is value as a blob.
        statement.bindText(1, entity.key)
        statement.bindLong(2, entity.valueType.toLong())
        statement.bindBlob(3, entity.value)
      }
    }
    this.__insertAbortAdapterOfKeyValueEntity = object : EntityInsertAdapter<KeyValueEntity>() {
      public override fun createQuery(): String = "INSERT OR ABORT INTO `KeyValueEntity` (`key`,`valueType`,`value`) VALUES (?,?,?)"

      public override fun bind(statement: SQLiteStatement, entity: KeyValueEntity) {
        statement.bindText(1, entity.key)
        statement.bindLong(2, entity.valueType.toLong())
        statement.bindBlob(3, entity.value)
      }
    }
  }

  /**
   * Writes pass false, true to performBlocking, while get and all pass true, false. A new method
   * should use the same pair as others of its kind.
   */
  public override fun put(value: KeyValueEntity): Long = performBlocking(__db, false, true) { _connection ->
    putEntity(this, value, _connection)
  }

  public override fun get(key: String): KeyValueEntity? = performBlocking(__db, true, false) { _connection ->
    getByKey(key, _connection)
  }

  public override fun delete(key: String): Int = performBlocking(__db, false, true) { _connection ->
    deleteByKey(key, _connection)
  }

  public override fun reset(): Int = performBlocking(__db, false, true) { _connection ->
    deleteAll(_connection)
  }

  public override fun insert(list: List<KeyValueEntity>) : Unit = performBlocking(__db, false, true) { _connection ->
    insertList(this, list, _connection)
  }

  public override fun all(): List<KeyValueEntity> = performBlocking(__db, true, false) { _connection ->
    selectAll(_connection)
  }

  public companion object {
    /**
     * The entity needs no type converters, so the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> {
      return emptyList()
    }

    private fun putEntity(impl: KeyValueEntity_Dao_Impl, entity: KeyValueEntity, _connection: SQLiteConnection): Long {
      // Returns the rowid of the written row as given by insertAndReturnId.
      return impl.__insertAdapterOfKeyValueEntity.insertAndReturnId(_connection, entity)
    }

    private fun getByKey(key: String, _connection: SQLiteConnection): KeyValueEntity? {
      return queryByKey("SELECT * FROM KeyValueEntity WHERE `key` = ?", key, _connection)
    }

    private fun deleteByKey(key: String, _connection: SQLiteConnection): Int {
      return executeDeleteByKey("DELETE FROM KeyValueEntity WHERE `key` = ?", key, _connection)
    }

    private fun deleteAll(_connection: SQLiteConnection): Int {
      return executeDeleteAll("DELETE FROM KeyValueEntity", _connection)
    }

    private fun insertList(
      impl: KeyValueEntity_Dao_Impl,
      entities: List<KeyValueEntity>,
      _connection: SQLiteConnection
    ) {
      // Writes every entity through the aborting adapter, so a conflict on any entry throws and
      // ends the call.
      impl.__insertAbortAdapterOfKeyValueEntity.insert(_connection, entities)
    }

    private fun selectAll(_connection: SQLiteConnection): List<KeyValueEntity> {
      return queryAll("SELECT * FROM KeyValueEntity", _connection)
    }

    private fun queryByKey(
      sql: String,
      key: String,
      _connection: SQLiteConnection
    ): KeyValueEntity? {
      val _stmt: SQLiteStatement = _connection.prepare(sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // Column positions are resolved by name once, before stepping, so the column order of
        // SELECT * does not matter; a missing column throws here.
        val _cursorIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _cursorIndexOfValueType: Int = getColumnIndexOrThrow(_stmt, "valueType")
        val _cursorIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: KeyValueEntity?
        if (_stmt.step()) {
          _result = KeyValueEntity()
          _result.key = _stmt.getText(_cursorIndexOfKey)
          // valueType is read back as a Long and narrowed to Int, which mirrors the widening done
          // when binding.
          _result.valueType = _stmt.getLong(_cursorIndexOfValueType).toInt()
          _result.value = _stmt.getBlob(_cursorIndexOfValue)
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
      _connection: SQLiteConnection
    ): Int {
      val _stmt: SQLiteStatement = _connection.prepare(sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // Stepping once runs the delete, and the changed-row count is read afterwards on the same
        // connection.
        _stmt.step()
        // number of rows changed by the statement
        return getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }

    private fun executeDeleteAll(sql: String, _connection: SQLiteConnection): Int {
      val _stmt: SQLiteStatement = _connection.prepare(sql)
      try {
        // Deletes every row; the count returned is how many rows were removed.
        _stmt.step()
        // number of rows changed by the statement
        return getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }

    private fun queryAll(sql: String, _connection: SQLiteConnection): List<KeyValueEntity> {
      val _stmt: SQLiteStatement = _connection.prepare(sql)
      try {
        // The indices are looked up before the loop and reused for every row.
        val _cursorIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _cursorIndexOfValueType: Int = getColumnIndexOrThrow(_stmt, "valueType")
        val _cursorIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<KeyValueEntity> = mutableListOf()
        // step returns false once rows run out, so an empty table yields an empty list rather than
        // null.
        while (_stmt.step()) {
          val _item: KeyValueEntity
          _item = KeyValueEntity()
          _item.key = _stmt.getText(_cursorIndexOfKey)
          _item.valueType = _stmt.getLong(_cursorIndexOfValueType).toInt()
          _item.value = _stmt.getBlob(_cursorIndexOfValue)
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }
  }
}
