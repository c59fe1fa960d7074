package androidx.room

import java.util.concurrent.locks.ReentrantLock

/**
 * Serves two uses. One is per-table counters guarded by a lock with a change flag in a. The other
 * is reading a square bit grid, where b holds the grid, c the cached version and d the cached
 * format.
 */
class y_2  {

    @JvmField
    var c: Any? = null
    @JvmField
    val b: Any
    @JvmField
    var d: Any? = null
    @JvmField
    var a: Boolean = false

    /**
     * One counter and one flag slot per table id, so ids must lie in 0 until i.
     */
    constructor(i: Int) : super() {
        this.b = ReentrantLock()
        this.c = LongArray(i)
        this.d = BooleanArray(i)
    }

    @Throws(qrerror.DecodeFormatException::class)
    constructor(bitMatrix: qrgrid.BitGrid) : super() {

        val dimension: Int = bitMatrix.size
        // Only sizes of at least 21 that are one more than a multiple of four are accepted, for
        // example 21, 25 or 29.
        if (dimension < 21 || dimension and 0x3 != 1) {
            throw qrerror.DecodeFormatException.create()
        }
        b = bitMatrix
    }


    /** Shifts [bits] left and appends the module at ([x], [y]), swapped when [a] is set. */
    fun a(x: Int, y: Int, bits: Int): Int {
        // When a is set, the coordinates are swapped before reading the grid.
        val mirrored: Boolean = this.a
        val bitMatrix = this.b as qrgrid.BitGrid
        val bit: Boolean = if (mirrored) bitMatrix.get(y, x) else bitMatrix.get(x, y)
        if (bit) {
            // Appends the module as the new lowest bit. For example, 0b101 followed by a set
            // module gives 0b1011.
            return bits shl 1 or 0x1
        }
        return bits shl 1
    }

    fun b(tableIds: IntArray): Boolean {
        val lock = this.b as ReentrantLock
        lock.lock()
        var changed: Boolean = false
        try {
            for (tableId in tableIds) {
                // Reports a change only when a table goes from 0 to 1 observers. Further
                // increments just count.
                if ((c as LongArray)[tableId]++ == 0L) {
                    changed = true
                    a = true
                }
            }
        } finally {
            lock.unlock()
        }
        return changed
    }

    fun c(tableIds: IntArray): Boolean {
        val lock = this.b as ReentrantLock
        lock.lock()
        var changed: Boolean = false
        try {
            for (tableId in tableIds) {
                // Reports a change only when a count falls from 1 to 0. A decrement from 0 goes to
                // -1 unreported.
                if ((c as LongArray)[tableId]-- == 1L) {
                    changed = true
                    a = true
                }
            }
        } finally {
            lock.unlock()
        }
        return changed
    }


    @Throws(qrerror.DecodeFormatException::class)
    fun d(): qrdecode.FormatInfo {
        val formatInfoStorage: qrdecode.FormatInfo? = this.d as qrdecode.FormatInfo?
        if (formatInfoStorage != null) {
            return formatInfoStorage
        }
        var formatInfoBits2_: Int = 0
        var formatInfoBits2: Int = 0
        // The first copy is 15 bits: (0..5, 8), then (7,8), (8,8), (8,7), then (8, 5..0).
        for (i in 0..5) {
            formatInfoBits2 = a(i, 8, formatInfoBits2)
        }
        var formatInfoBits1: Int = a(8, 7, a(8, 8, a(7, 8, formatInfoBits2)))
        for (i3 in 5 downTo 0) {
            formatInfoBits1 = a(8, i3, formatInfoBits1)
        }
        val dimension: Int = (b as qrgrid.BitGrid).size
        val lowest: Int = dimension - 7
        // The second copy is also 15 bits: 7 from (8, size-1 down to size-7) and 8 from
        // (size-8..size-1, 8).
        var row: Int = dimension - 1
        while (row >= lowest) {
            formatInfoBits2_ = a(8, row, formatInfoBits2_)
            row--
        }
        var column: Int = dimension - 8
        while (column < dimension) {
            formatInfoBits2_ = a(column, 8, formatInfoBits2_)
            column++
        }
        var formatInfo: qrdecode.FormatInfo? = qrdecode.FormatInfo.decode(formatInfoBits1, formatInfoBits2_)
        if (formatInfo == null) {
            // Retry with the fixed format-information mask removed
            formatInfo = qrdecode.FormatInfo.decode(formatInfoBits1 xor 0x5412, formatInfoBits2_ xor 0x5412)
        }
        // A null result is stored too, so a later call sees no cache and reads the grid again.
        this.d = formatInfo
        if (formatInfo == null) {
            throw qrerror.DecodeFormatException.create()
        }
        return formatInfo
    }


    @Throws(qrerror.DecodeFormatException::class)
    fun e(): qrdecode.VersionInfo {
        val versionInfo: qrdecode.VersionInfo? = this.c as qrdecode.VersionInfo?
        if (versionInfo != null) {
            return versionInfo
        }
        val dimension: Int = (b as qrgrid.BitGrid).size
        // For example, size 25 gives 2. Sizes up to 6 need no reading of version bits.
        val provisionalVersion: Int = (dimension - 17) / 4
        if (provisionalVersion <= 6) {
            return qrdecode.VersionInfo.forNumber(provisionalVersion)
        }
        val lowest: Int = dimension - 11
        var versionBits1: Int = 0
        for (i4 in 5 downTo 0) {
            // Reads 18 bits: a 3-wide strip from size-9 to size-11 across positions 5 down to 0.
            for (i5 in dimension - 9 downTo lowest) {
                versionBits1 = a(i5, i4, versionBits1)
            }
        }
        val first: qrdecode.VersionInfo? = qrdecode.VersionInfo.decode(versionBits1)
        // A decoded version is accepted only if number * 4 + 17 equals the grid size.
        if (first != null && first.number * 4 + 17 == dimension) {
            this.c = first
            return first
        }
        var versionBits2: Int = 0
        // The second copy reads the same strip with its coordinates swapped.
        for (i6 in 5 downTo 0) {
            for (i7 in dimension - 9 downTo lowest) {
                versionBits2 = a(i6, i7, versionBits2)
            }
        }
        val second: qrdecode.VersionInfo? = qrdecode.VersionInfo.decode(versionBits2)
        if (second == null || second.number * 4 + 17 != dimension) {
            throw qrerror.DecodeFormatException.create()
        }
        this.c = second
        return second
    }


    fun f() {
        // Does nothing until d() has cached a format.
        val formatInfo = d as qrdecode.FormatInfo? ?: return
        val unmaskNumber = cam2.Ordinals.table(8)[formatInfo.dataMask]
        val bitMatrix = this.b as qrgrid.BitGrid
        val matrixDimension = bitMatrix.size
        for (i in 0 until matrixDimension) {
            for (j in 0 until matrixDimension) {
                // Flipping is its own inverse, so calling this twice restores the grid.
                if (qrdecode.MaskRule.isMasked(unmaskNumber, i, j)) {
                    bitMatrix.flip(j, i)
                }
            }
        }
    }

}
