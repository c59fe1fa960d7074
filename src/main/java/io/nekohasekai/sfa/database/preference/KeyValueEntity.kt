/*
 * Stores one setting as a row holding a key, a type tag and the value as bytes. Each put overload
 * sets the tag, encodes the value and returns the entity for chaining; numbers are encoded
 * big-endian through ByteBuffer. Each typed getter returns null unless the tag matches, so reading
 * a value as the wrong type gives null.
 */
package io.nekohasekai.sfa.database.preference

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * One stored setting: its key, the type of its value, and the value encoded as bytes.
 */
@Entity
class KeyValueEntity() {
    companion object {
        /**
         * These tag values are written to the valueType column, so changing one changes the
         * meaning of rows already stored.
         */
        const val TYPE_UNINITIALIZED = 0
        const val TYPE_BOOLEAN = 1
        const val TYPE_FLOAT = 2
        const val TYPE_LONG = 3
        const val TYPE_STRING = 4
        const val TYPE_STRING_SET = 5
        const val TYPE_INT = 6
    }

    @androidx.room.Dao
    interface Dao {
        fun put(value: KeyValueEntity): Long
        fun get(key: String): KeyValueEntity?
        fun delete(key: String): Int
        fun reset(): Int
        fun insert(list: List<KeyValueEntity>)
        fun all(): List<KeyValueEntity>
    }

    @PrimaryKey
    var key: String = ""
    var valueType: Int = TYPE_UNINITIALIZED
    var value: ByteArray = ByteArray(0)

    constructor(key: String) : this() {
        this.key = key
    }

    /**
     * An empty array reads as false, and any nonzero first byte reads as true.
     */
    val boolean: Boolean? get() = if (valueType == TYPE_BOOLEAN) value.isNotEmpty() && value[0] != 0.toByte() else null
    val float: Float? get() = if (valueType == TYPE_FLOAT) ByteBuffer.wrap(value).float else null
    val int: Int? get() = if (valueType == TYPE_INT) ByteBuffer.wrap(value).int else null
    val long: Long? get() = if (valueType == TYPE_LONG) ByteBuffer.wrap(value).long else null
    /**
     * Both directions use UTF-8, which is the Kotlin default for String(ByteArray) and
     * toByteArray.
     */
    val string: String? get() = if (valueType == TYPE_STRING) String(value) else null
    val stringSet: Set<String>?
        get() {
            if (valueType != TYPE_STRING_SET) return null
            val input = DataInputStream(value.inputStream())
            // The layout is an Int count followed by that many modified-UTF-8 strings, each with a
            // two-byte length. For the set a, b the bytes are 00 00 00 02, then 00 01 61, then 00
            // 01 62. linkedSetOf keeps the stored order.
            return (0 until input.readInt()).mapTo(linkedSetOf()) { input.readUTF() }
        }

    fun put(value: Boolean): KeyValueEntity = set(TYPE_BOOLEAN, byteArrayOf(if (value) 1 else 0))
    fun put(value: Float): KeyValueEntity = set(TYPE_FLOAT, ByteBuffer.allocate(4).putFloat(value).array())
    fun put(value: Int): KeyValueEntity = set(TYPE_INT, ByteBuffer.allocate(4).putInt(value).array())
    fun put(value: Long): KeyValueEntity = set(TYPE_LONG, ByteBuffer.allocate(8).putLong(value).array())
    fun put(value: String): KeyValueEntity = set(TYPE_STRING, value.toByteArray())
    fun put(value: Set<String>): KeyValueEntity {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            output.writeInt(value.size)
            value.forEach(output::writeUTF)
        }
        return set(TYPE_STRING_SET, bytes.toByteArray())
    }

    private fun set(type: Int, bytes: ByteArray): KeyValueEntity {
        valueType = type
        value = bytes
        return this
    }
}
