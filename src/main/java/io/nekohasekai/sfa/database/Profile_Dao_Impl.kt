/*
 * Implements Profile.Dao over Room's SQLite connection API. Each method runs blocking through
 * performBlocking: writes go through the insert, update and delete adapters, and reads go through
 * two shared helpers that prepare, step and close a statement. typed is stored as the bytes of
 * TypedProfile's JSON and parsed back on every read.
 */
package io.nekohasekai.sfa.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("unused")
class Profile_Dao_Impl(private val __db: RoomDatabase) : Profile.Dao {
  private val __insertAdapterOfProfile = object : EntityInsertAdapter<Profile>() {
    public override fun createQuery(): String = "INSERT OR ABORT INTO `profiles` (`id`,`userOrder`,`name`,`typed`) VALUES (nullif(?, 0),?,?,?)"

    public override fun bind(statement: SQLiteStatement, entity: Profile) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.order)
      statement.bindText(3, entity.name)
      statement.bindBlob(4, entity.typed.toByteArray())
    }
  }

  private val __updateAdapterOfProfile = object : EntityDeleteOrUpdateAdapter<Profile>() {
    // The id is bound twice, once as the new value and once as the WHERE key, so the row keeps its
    // id. ABORT fails the statement on a constraint conflict.
    public override fun createQuery(): String = "UPDATE OR ABORT `profiles` SET `id` = ?,`userOrder` = ?,`name` = ?,`typed` = ? WHERE `id` = ?"

    public override fun bind(statement: SQLiteStatement, entity: Profile) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.order)
      statement.bindText(3, entity.name)
      statement.bindBlob(4, entity.typed.toByteArray())
      statement.bindLong(5, entity.id)
    }
  }

  private val __deleteAdapterOfProfile = object : EntityDeleteOrUpdateAdapter<Profile>() {
    public override fun createQuery(): String = "DELETE FROM `profiles` WHERE `id` = ?"

    public override fun bind(statement: SQLiteStatement, entity: Profile) {
      statement.bindLong(1, entity.id)
    }
  }

  /**
   * Returns the rowid of the new row. The two flags mark this as a write that runs in a
   * transaction.
   */
  public override fun insert(profile: Profile): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfProfile.insertAndReturnId(_connection, profile)
  }

  /**
   * Returns the number of rows changed, which is 0 when no row has the profile's id.
   */
  public override fun update(profile: Profile): Int = performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfProfile.handle(_connection, profile)
  }

  /**
   * All profiles are updated in one transaction, and the count is the sum of the rows changed.
   */
  public override fun update(profiles: List<Profile>): Int = performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfProfile.handleMultiple(_connection, profiles)
  }

  public override fun delete(profile: Profile): Int = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfProfile.handle(_connection, profile)
  }

  /**
   * A read-only call without a transaction; it returns null when no row matches.
   */
  public override fun get(profileId: Long): Profile? = performBlocking(__db, true, false) { _connection ->
    queryProfiles("SELECT * FROM profiles WHERE id = ?", _connection, profileId).firstOrNull()
  }

  public override fun list(): List<Profile> = performBlocking(__db, true, false) { _connection ->
    queryProfiles("SELECT * FROM profiles ORDER BY userOrder ASC", _connection, null)
  }

  /**
   * MAX over an empty table is NULL, so adding one stays NULL and the method returns null. Rows
   * with userOrder 0 to 2 give 3.
   */
  public override fun nextOrder(): Long? = performBlocking(__db, true, false) { _connection ->
    queryLong("SELECT MAX(userOrder) + 1 FROM profiles", _connection)
  }

  /**
   * sqlite_sequence has no row for profiles before the first insert, so this returns null until
   * then.
   */
  public override fun nextFileID(): Long? = performBlocking(__db, true, false) { _connection ->
    // sqlite_sequence keeps the highest id ever given, so a deleted profile's id is never reused.
    queryLong("SELECT seq + 1 FROM sqlite_sequence WHERE name = 'profiles'", _connection)
  }

  public companion object {
    /**
     * Empty, because this DAO needs no type converters.
     */
    public val requiredConverters: List<KClass<*>> = emptyList()

    /**
     * Column indices are looked up by name, so SELECT * works whatever the column order. id binds
     * the single parameter when it is given.
     */
    private fun queryProfiles(sql: String, _connection: SQLiteConnection, id: Long?): List<Profile> {
      val _stmt: SQLiteStatement = _connection.prepare(sql)
      try {
        if (id != null) {
          _stmt.bindLong(1, id)
        }
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfOrder: Int = getColumnIndexOrThrow(_stmt, "userOrder")
        val _cursorIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _cursorIndexOfTyped: Int = getColumnIndexOrThrow(_stmt, "typed")
        val _result: MutableList<Profile> = mutableListOf()
        while (_stmt.step()) {
          _result.add(Profile(
            _stmt.getLong(_cursorIndexOfId),
            _stmt.getLong(_cursorIndexOfOrder),
            _stmt.getText(_cursorIndexOfName),
            TypedProfile.fromByteArray(_stmt.getBlob(_cursorIndexOfTyped)),
          ))
        }
        return _result
      } finally {
        // The statement is closed in finally, also when a blob fails to parse.
        _stmt.close()
      }
    }

    private fun queryLong(sql: String, _connection: SQLiteConnection): Long? {
      val _stmt: SQLiteStatement = _connection.prepare(sql)
      try {
        // Returns null when the query yields no row, or yields NULL in its first column.
        return if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
      } finally {
        _stmt.close()
      }
    }
  }
}
