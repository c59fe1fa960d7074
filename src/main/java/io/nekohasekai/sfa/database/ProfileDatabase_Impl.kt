/*
 * A Room database over one profiles table. It hands out a lazily built Profile.Dao, registers that
 * table for change tracking and supplies the open delegate that creates, drops and validates the
 * schema. No auto-migrations or migration specs are declared.
 */
package io.nekohasekai.sfa.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ProfileDatabase_Impl : ProfileDatabase() {
  /**
   * Built on the first profileDao call and reused afterward, so every caller shares one DAO bound
   * to this database.
   */
  private val _profile: Lazy<Profile.Dao> = lazy {
    Profile_Dao_Impl(this)
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty: with no shadow tables or views, only the profiles table is tracked for
    // change notifications.
    val shadowTablesMap = mutableMapOf<String, String>()
    val _viewTables = mutableMapOf<String, Set<String>>()
    return InvalidationTracker(
      this,
      shadowTablesMap,
      _viewTables,
      "profiles",
    )
  }

  public override fun clearAllTables() {
    // false tells Room the schema has no foreign keys, matching the empty foreign-key set in
    // onValidateSchema.
    super.performClear(false, "profiles")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
      mutableMapOf<KClass<*>, List<KClass<*>>>().apply {
    put(Profile.Dao::class, Profile_Dao_Impl.requiredConverters)
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>>
      = mutableSetOf()

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> = mutableListOf()

  public override fun profileDao(): Profile.Dao = _profile.value

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first identity hash is also written into room_master_table by createAllTables, so both
    // must change together with the schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(
        1, "b7bfa362ec191b0a18660e615da81e46", "3f1b36a00152ef365085e367b2b54c30") {
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        // id uses AUTOINCREMENT, so SQLite does not reuse the ids of deleted rows, and typed is a
        // non-null BLOB.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `profiles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userOrder` INTEGER NOT NULL, `name` TEXT NOT NULL, `typed` BLOB NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b7bfa362ec191b0a18660e615da81e46')")
      }

      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("DROP TABLE IF EXISTS `profiles`")
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection): Unit {
        // Runs on each open so change tracking is set up on this connection.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type, not-null, primary-key position and default; only id has
        // position 1.
        _columnsProfiles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("userOrder", TableInfo.Column("userOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("typed", TableInfo.Column("typed", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProfiles: TableInfo = TableInfo("profiles", _columnsProfiles, _foreignKeysProfiles,
            _indicesProfiles)
        val _existingProfiles: TableInfo = TableInfo.read(connection, "profiles")
        // Any mismatch, such as a missing column or a changed type, fails validation, and the
        // message shows both the expected and the found layouts.
        if (!_infoProfiles.equals(_existingProfiles)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |profiles(io.nekohasekai.sfa.database.Profile).
              | Expected:
              |""".trimMargin() + _infoProfiles + """

              | Found:
              |""".trimMargin() + _existingProfiles)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }
}
