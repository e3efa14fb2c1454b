package ixlavik.raf

import kotlinx.io.Buffer
import kotlinx.io.files.Path
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class UTF8Test {
	@TempDir
	lateinit var dir: java.nio.file.Path

	@Test
	fun roundTripsAsDataOutput() {
		// ASCII, a zero char, 2-byte, 3-byte and a surrogate pair, then ASCII again
		val string = "a\u0000é€\uD83D\uDE00z"
		val file = dir.resolve("utf.bin")
		RandomAccessFile(Path(file.toString())).use {
			it.writeAt(0) { writeUTF(string) }
			assertEquals(string, it.readAt(0) { readUTF() })
		}
		val expected = ByteArrayOutputStream().also { DataOutputStream(it).writeUTF(string) }.toByteArray()
		assertContentEquals(expected, Files.readAllBytes(file))
	}

	@Test
	fun malformed() {
		assertFailsWith<UTFDataFormatException> { Buffer().writeUTF("€".repeat(21846)) }
		listOf(
			intArrayOf(0, 2, 0xC3, 0x41), // bad continuation of a 2-byte char
			intArrayOf(0, 3, 0xE2, 0x82, 0x41), // bad continuation of a 3-byte char
			intArrayOf(0, 1, 0x80), // 10xx lead byte
			intArrayOf(0, 1, 0xF0), // 1111 lead byte
			intArrayOf(0, 1, 0xC3, 0xA9), // 2-byte char cut by the length
			intArrayOf(0, 2, 0xE2, 0x82, 0xAC), // 3-byte char cut by the length
		).forEach { bytes ->
			val source = Buffer().apply { write(ByteArray(bytes.size) { bytes[it].toByte() }) }
			assertFailsWith<UTFDataFormatException> { source.readUTF() }
		}
	}
}
