/*
 * Reads and writes strings in the modified UTF-8 format of java.io.DataInput and DataOutput. The
 * format is an unsigned 16-bit count of encoded bytes, followed by one to three bytes per UTF-16
 * char, with char 0 stored as two bytes. Decoding first copies a run of ASCII bytes, then switches
 * to a general decoder for the rest. Encoding first measures the encoded size so it can write the
 * length prefix, then emits bytes in the same two phases. Malformed or oversized data raises
 * UTFDataFormatException.
 */
package ixlavik.raf

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readUShort

fun Source.readUTF(): String = readUTFImpl(this)
fun Sink.writeUTF(string: String) = writeUTFImpl(string, this)

private fun readUTFImpl(input: Source): String {
	// utflen counts bytes, not chars, and ranges over 0..65535.
	val utflen: Int = input.readUShort().toInt()

	var c = 0
	var count = 0
	var char2: Int = 0
	var char3: Int = 0
	val stringBuilder = StringBuilder(utflen)

	while (count < utflen) {
		c = input.readByte().toInt() and 0xff
		// On a non-ASCII byte, c keeps that byte, and the next loop's first pass decodes it
		// instead of reading a new one.
		if (c > 127) {
			break
		}
		count++
		stringBuilder.append(c.toChar())
	}

	var firstIteration = true
	while (count < utflen) {
		if (!firstIteration) {
			c = input.readByte().toInt() and 0xff
		}
		when (c shr 4) {
			0, 1, 2, 3, 4, 5, 6, 7 -> {
				/* 0xxxxxxx */
				count++
				stringBuilder.append(c.toChar())
			}
			12, 13 -> {
				/* 110x xxxx   10xx xxxx*/
				count += 2
				if (count > utflen) {
					throw UTFDataFormatException(
						"Malformed input: partial character at end"
					)
				}
				char2 = input.readByte().toInt()
				if (char2 and 0xC0 != 0x80) {
					throw UTFDataFormatException(
						"Malformed input around byte $count"
					)
				}
				// Example: bytes C3 A9 give ((0x03 shl 6) or 0x29) = 0xE9, which is 'é'.
				stringBuilder.append(
					((c and 0x1F shl 6 or (char2 and 0x3F)).toChar())
				)
			}
			14 -> {
				/* 1110 xxxx  10xx xxxx  10xx xxxx */
				count += 3
				if (count > utflen) {
					throw UTFDataFormatException(
						"Malformed input: partial character at end"
					)
				}
				char2 = input.readByte().toInt()
				char3 = input.readByte().toInt()
				if ((char2 and 0xC0 != 0x80) || (char3 and 0xC0 != 0x80)) {
					throw UTFDataFormatException(
						"Malformed input around byte " + (count - 1)
					)
				}
				stringBuilder.append(
					((c and 0x0F shl 12) or
							(char2 and 0x3F shl 6) or
							(char3 and 0x3F shl 0)).toChar()
				)
			}
			else ->                      /* 10xx xxxx,  1111 xxxx */
				throw UTFDataFormatException(
					"Malformed input around byte $count"
				)
		}
		firstIteration = false
	}
	return stringBuilder.toString()
}

private fun writeUTFImpl(str: String, output: Sink) {
	val strlen: Int = str.length
	var utflen: Int = strlen
	var c: Int
	var i = 0

	// use charAt instead of copying String to char array
	while (i < strlen) {
		c = str[i].code
		if ((c < 0x0001) || (c > 0x007F)) {
			// Chars 0 and 0x80..0x7FF need 2 bytes and chars above 0x7FF need 3, so 1 or 2 is
			// added to the base count of one byte per char.
			utflen += if (c > 0x07FF) 2 else 1
		}
		i++
	}
	// The byte count must fit the unsigned 16-bit prefix. The first clause fails only if utflen
	// wrapped past Int.MAX_VALUE.
	if (!((strlen <= utflen) && (utflen < 65536))) {
		throw UTFDataFormatException("Encoded string too long: $utflen")
	}

	output.writeShort(utflen.toShort())
	i = 0
	while (i < strlen) {
		c = str[i].code
		if (c >= 0x80 || c == 0) break
		output.writeByte(c.toByte())
		i++
	}

	while (i < strlen) {
		c = str[i].code
		if ((c >= 0x0001) && (c <= 0x007F)) {
			output.writeByte(c.toByte())
		} else if (c > 0x07FF) {
			output.writeByte((0xE0 or ((c shr 12) and 0x0F)).toByte())
			output.writeByte((0x80 or ((c shr 6) and 0x3F)).toByte())
			output.writeByte((0x80 or ((c shr 0) and 0x3F)).toByte())
		} else {
			// Example: 'é' (0xE9) gives 0xC0 or 3 = 0xC3, then 0x80 or 0x29 = 0xA9. Char 0 gives
			// C0 80.
			output.writeByte(
				(0xC0 or ((c shr 6) and 0x1F)).toByte()
			)
			output.writeByte((0x80 or ((c shr 0) and 0x3F)).toByte())
		}
		i++
	}
}
