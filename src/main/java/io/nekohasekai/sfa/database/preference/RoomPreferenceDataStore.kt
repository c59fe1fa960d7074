/*
 * Backs the androidx preference screens with the DAO: every read and write goes straight through
 * kvPairDao with no cache, so a change shows on the next read. The one-argument getters return
 * null for an absent key. The overrides that take a default build on them, putting the default in
 * place of that null.
 */
package io.nekohasekai.sfa.database.preference

import androidx.preference.PreferenceDataStore

/**
 * A preference store kept in the key-value table: each get reads the row, each put replaces it,
 * and a null value removes the key.
 */
class RoomPreferenceDataStore(private val kvPairDao: KeyValueEntity.Dao) : PreferenceDataStore() {

    /**
     * Null means no row exists for the key, which lets a caller tell an absent key from a stored
     * value that equals the default.
     */
    fun getBoolean(key: String) = kvPairDao.get(key)?.boolean
    fun getFloat(key: String) = kvPairDao.get(key)?.float
    fun getInt(key: String) = kvPairDao.get(key)?.int
    fun getLong(key: String) = kvPairDao.get(key)?.long
    fun getString(key: String) = kvPairDao.get(key)?.string
    fun getStringSet(key: String) = kvPairDao.get(key)?.stringSet

    override fun getBoolean(key: String, defValue: Boolean) = getBoolean(key) ?: defValue
    override fun getFloat(key: String, defValue: Float) = getFloat(key) ?: defValue
    override fun getInt(key: String, defValue: Int) = getInt(key) ?: defValue
    override fun getLong(key: String, defValue: Long) = getLong(key) ?: defValue
    override fun getString(key: String, defValue: String?) = getString(key) ?: defValue
    /**
     * The stored set is copied into a new mutable set, so changing the result does not change the
     * entity's set; defValues is returned as passed.
     */
    override fun getStringSet(key: String, defValues: MutableSet<String>?) =
        getStringSet(key)?.toMutableSet() ?: defValues

    override fun putBoolean(key: String, value: Boolean) {
        kvPairDao.put(KeyValueEntity(key).put(value))
    }

    override fun putFloat(key: String, value: Float) {
        kvPairDao.put(KeyValueEntity(key).put(value))
    }

    override fun putInt(key: String, value: Int) {
        kvPairDao.put(KeyValueEntity(key).put(value))
    }

    override fun putLong(key: String, value: Long) {
        kvPairDao.put(KeyValueEntity(key).put(value))
    }

    override fun putString(key: String, value: String?) {
        // Boolean, float, int and long values cannot be null, so only the string and string-set
        // puts have this delete path.
        if (value == null) kvPairDao.delete(key) else kvPairDao.put(KeyValueEntity(key).put(value))
    }

    override fun putStringSet(key: String, values: MutableSet<String>?) {
        if (values == null) kvPairDao.delete(key) else kvPairDao.put(KeyValueEntity(key).put(values))
    }
}
