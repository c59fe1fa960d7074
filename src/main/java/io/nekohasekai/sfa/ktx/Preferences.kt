/*
 * A property declared with one of these delegates gets a PreferenceProxy that reads the store on
 * every get and writes to it on every set, with no caching. Defaults are lambdas evaluated on each
 * read, so a default can depend on state at the time of the read.
 */
package io.nekohasekai.sfa.ktx

import androidx.preference.PreferenceDataStore
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Delegates that read and write one key of a preference store; the default applies while the key
 * is absent. The int, long and string getters go through PreferenceGetter.
 */
fun PreferenceDataStore.boolean(name: String, defaultValue: () -> Boolean = { false }) =
    PreferenceProxy(name, defaultValue, ::getBoolean, ::putBoolean)

/**
 * The unchecked cast lets PreferenceGetter serve as a typed getter; mode 0 routes to accessInt.
 */
@Suppress("UNCHECKED_CAST")
fun PreferenceDataStore.int(name: String, defaultValue: () -> Int = { 0 }) =
    PreferenceProxy(name, defaultValue, PreferenceGetter(this, 0) as (String, Int) -> Int, ::putInt)

@Suppress("UNCHECKED_CAST")
fun PreferenceDataStore.long(name: String, defaultValue: () -> Long = { 0L }) =
    PreferenceProxy(name, defaultValue, PreferenceGetter(this, 1) as (String, Long) -> Long, ::putLong)

/**
 * Mode 6 is outside 0 to 5, so PreferenceGetter falls through to accessString.
 */
@Suppress("UNCHECKED_CAST")
fun PreferenceDataStore.string(name: String, defaultValue: () -> String = { "" }) =
    PreferenceProxy(name, defaultValue, PreferenceGetter(this, 6) as (String, String) -> String, ::putString)

/**
 * Sets are copied both ways because the store takes and returns MutableSet; the !! throws if the
 * store returns null.
 */
fun PreferenceDataStore.stringSet(name: String, defaultValue: () -> Set<String> = { emptySet() }) =
    PreferenceProxy(name, defaultValue, { key, default -> getStringSet(key, default.toMutableSet())!! }, { key, value -> putStringSet(key, value.toMutableSet()) })

fun accessInt(store: PreferenceDataStore, key: String, defValue: Int) = store.getInt(key, defValue)

fun accessLong(store: PreferenceDataStore, key: String, defValue: Long) = store.getLong(key, defValue)

/**
 * The !! throws NullPointerException if the store returns null despite the non-null default.
 */
fun accessString(store: PreferenceDataStore, key: String, defValue: String) = store.getString(key, defValue)!!

/**
 * Reads a number stored as text: "30" gives 30, while "abc" or an absent key gives defValue.
 */
fun accessLongAsString(store: PreferenceDataStore, key: String, defValue: Long) =
    store.getString(key, null)?.toLongOrNull() ?: defValue

fun accessIntAsString(store: PreferenceDataStore, key: String, defValue: Int) =
    store.getString(key, null)?.toIntOrNull() ?: defValue

fun accessIntIfExists(store: PreferenceDataStore, key: String, defValue: Int) = store.getInt(key, defValue)

fun accessIntAsStringIfExists(store: PreferenceDataStore, key: String, defValue: Int) =
    accessIntAsString(store, key, defValue)

class PreferenceProxy<T>(
    val name: String,
    val defaultValue: () -> T,
    val getter: (String, T) -> T,
    val setter: (String, value: T) -> Unit,
) : ReadWriteProperty<Any, T> {
    // defaultValue runs on every read, even when the key exists, since it is evaluated before
    // getter is called.
    override fun getValue(thisRef: Any, property: KProperty<*>) = getter(name, defaultValue())
    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) = setter(name, value)
}
