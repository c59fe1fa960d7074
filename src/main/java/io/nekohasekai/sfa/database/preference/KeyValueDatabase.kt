/*
 * Room database for stored settings, with one DAO over KeyValueEntity rows.
 */
package io.nekohasekai.sfa.database.preference

import androidx.room.RoomDatabase

abstract class KeyValueDatabase : RoomDatabase() {
    abstract fun keyValuePairDao(): KeyValueEntity.Dao
}
