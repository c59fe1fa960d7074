/*
 * Backs KeyValueDatabase at schema version 1, with one KeyValueEntity table keyed by key. On a new
 * database the open delegate creates that table and Room's master table, and it drops the table
 * when Room recreates the schema. On every open it compares the live table layout with the
 * expected one, and a mismatch makes the open fail. The DAO is created lazily on first request.
 */
package io.nekohasekai.sfa.database.preference

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

public class KeyValueDatabase_Impl : KeyValueDatabase() {
  /**
   * Creates one DAO on the first keyValuePairDao call and returns that same DAO on every later
   * call.
   */
  private val _keyValueEntity: Lazy<KeyValueEntity.Dao> = lazy {
    KeyValueEntity_Dao_Impl(this)
  }

  /**
   * Only the KeyValueEntity table is tracked for changes; the two empty maps mean there are no
   * shadow tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "KeyValueEntity")

  public override fun clearAllTables() {
    // false means the table has no foreign keys to turn off during the clear.
    super.performClear(false, "KeyValueEntity")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
      mutableMapOf<KClass<*>, List<KClass<*>>>().apply {
    put(KeyValueEntity.Dao::class, KeyValueEntity_Dao_Impl.getRequiredConverters())
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>>
      = mutableSetOf()

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> = mutableListOf()

  public override fun keyValuePairDao(): KeyValueEntity.Dao = _keyValueEntity.value

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 1 is the schema version, and the two hashes identify the schema for Room's check when the
    // database opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, LEGACY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `KeyValueEntity` (`key` TEXT NOT NULL, `valueType` INTEGER NOT NULL, `value` BLOB NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Records the identity hash in the master table so that later opens can compare against
        // it.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `KeyValueEntity`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection every time the database opens.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text sync triggers before any migration; this schema has no full-text
        // tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columns: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are the name, the type, not null, the position in the primary key (1 for
        // key, 0 for the others), the default and the origin.
        _columns.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columns.put("valueType", TableInfo.Column("valueType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columns.put("value", TableInfo.Column("value", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _info = TableInfo("KeyValueEntity", _columns, mutableSetOf(), mutableSetOf())
        val _existing = TableInfo.read(connection, "KeyValueEntity")
        // Any difference, such as a missing column or a changed type, makes the open fail, and the
        // message shows both layouts.
        if (_info != _existing) {
          return RoomOpenDelegate.ValidationResult(false,
              "KeyValueEntity(io.nekohasekai.sfa.database.preference.KeyValueEntity).\n Expected:\n$_info\n Found:\n$_existing")
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  private companion object {
    const val IDENTITY_HASH = "5f6a1d2c8e4b7a9031c2d4e6f8a0b1c3"
    const val LEGACY_HASH = "0c7e9b2a4d6f8e1a3b5c7d9e1f2a4b6c"
  }
}
