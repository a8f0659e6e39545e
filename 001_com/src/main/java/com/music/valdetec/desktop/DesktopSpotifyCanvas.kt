package com.music.valdetec.desktop

import java.io.ByteArrayOutputStream

// Protobuf length-delimited field (wire type 2): key, length, then the bytes.
private fun writeLengthDelimited(output: ByteArrayOutputStream, field: Int, payload: ByteArray) {
    // The key puts the field number above the 3-bit wire type, so field 1 gives 10.
    writeVarint(output, ((field shl 3) or 2).toLong())
    writeVarint(output, payload.size.toLong())
    output.write(payload)
}

// Base-128 varint, low 7 bits first, high bit set on all but the last byte.
private fun writeVarint(output: ByteArrayOutputStream, value: Long) {
    var remaining = value
    while (true) {
        // Stops once the value fits in 7 bits, so 300 is written as 0xAC, 0x02.
        if ((remaining and 0x7fL.inv()) == 0L) {
            output.write(remaining.toInt())
            return
        }
        output.write(((remaining and 0x7fL) or 0x80L).toInt())
        // Uses ushr so negative values still reach zero, after ten bytes.
        remaining = remaining ushr 7
    }
}
