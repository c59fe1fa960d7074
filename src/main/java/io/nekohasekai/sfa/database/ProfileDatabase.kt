/*
 * Room database whose only DAO is the profile DAO; ProfileManager builds it.
 */
package io.nekohasekai.sfa.database

import androidx.room.RoomDatabase

abstract class ProfileDatabase : RoomDatabase() {
    abstract fun profileDao(): Profile.Dao
}
