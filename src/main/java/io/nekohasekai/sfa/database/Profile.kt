/*
 * Room entity for the profiles table. typed is stored as one blob column, and order is stored
 * under the column name userOrder.
 */
package io.nekohasekai.sfa.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "profiles")
class Profile(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    @ColumnInfo(name = "userOrder") var order: Long = 0L,
    var name: String = "",
    var typed: TypedProfile = TypedProfile(),
) {
    @androidx.room.Dao
    interface Dao {
        fun insert(profile: Profile): Long
        fun update(profile: Profile): Int
        fun update(profiles: List<Profile>): Int
        fun delete(profile: Profile): Int
        fun get(profileId: Long): Profile?
        fun list(): List<Profile>
        /**
         * Returns null when the table is empty; ProfileManager turns that into 0.
         */
        fun nextOrder(): Long?
        fun nextFileID(): Long?
    }
}
