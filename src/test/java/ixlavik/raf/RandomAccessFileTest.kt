/*
 * Tests RandomAccessFile on a file in a JUnit temp directory, driving it through writeAt, readAt,
 * seek, setLength, sync and its raw sink and source. Each test checks the position afterwards and
 * often the bytes on disk, read back with java.nio Files.
 */
package ixlavik.raf

import kotlinx.io.Buffer
import kotlinx.io.files.Path
import kotlinx.io.readByteArray
import org.junit.jupiter.api.io.TempDir
import java.io.EOFException
import java.io.IOException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class RandomAccessFileTest {
	@TempDir
	lateinit var dir: java.nio.file.Path

	private val file get() = dir.resolve("test.bin")

	private fun openFile(mode: RandomAccessFile.Mode = RandomAccessFile.Mode.READ_WRITE) =
		RandomAccessFile(Path(file.toString()), mode)

	@Test
	fun open() {
		openFile().close()
		assertTrue(Files.exists(file))
		Files.write(file, byteArrayOf(0, 0, 0, 7))
		openFile(RandomAccessFile.Mode.READ).use {
			assertEquals(7, it.readAt(0) { readInt() })
			assertFailsWith<IOException> { it.writeAt(0) { writeInt(1) } }
		}
	}

	@Test
	fun writeAt() {
		openFile().use {
			it.writeAt(0) { writeInt(1); writeLong(2) }
			it.writeAt(20) { write(byteArrayOf(3, 4)) }
			assertEquals(22, it.position)
			// The short 5 is written before the block throws, so it stays at 12..13 and the
			// position ends at 14.
			assertFailsWith<IllegalStateException> { it.writeAt(12) { writeShort(5); error("block failed") } }
			assertEquals(14, it.position)
			// nothing of the failed block is written again here
			it.writeAt(22) { writeByte(6) }
		}
		// Bytes 0..11 hold int 1 and long 2, 12..13 the short from the failed block, 14..19 a
		// zero-filled gap, 20..21 the array and 22 the byte 6.
		assertContentEquals(
			byteArrayOf(0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 5, 0, 0, 0, 0, 0, 0, 3, 4, 6),
			Files.readAllBytes(file)
		)
	}

	@Test
	fun readAt() {
		Files.write(file, ByteArray(100) { it.toByte() })
		openFile().use {
			// Bytes 10..13 are 10, 11, 12 and 13, so a big-endian readInt gives 0x0A0B0C0D.
			assertEquals(0x0A0B0C0D, it.readAt(10) { readInt() })
			assertEquals(14, it.position)
			// readByte consumes byte 98, but readInt then needs four bytes and only one is left,
			// so the position stays at 99.
			assertFailsWith<EOFException> { it.readAt(98) { readByte(); readInt() } }
			assertEquals(99, it.position)
		}
	}

	@Test
	fun seek() {
		openFile().use {
			it.seek(5)
			assertEquals(5, it.position)
			assertFailsWith<IllegalArgumentException> { it.seek(-1) }
		}
	}

	@Test
	fun setLength() {
		openFile().use {
			it.setLength(10)
			assertEquals(10, it.length())
			it.setLength(3)
			assertEquals(3, it.length())
			assertFailsWith<IllegalArgumentException> { it.setLength(-1) }
		}
	}

	@Test
	fun syncAndClose() {
		openFile().use {
			it.writeAt(0) { writeLong(42) }
			it.sync()
		}
		assertEquals(42, openFile(RandomAccessFile.Mode.READ).use { it.readAt(0) { readLong() } })
	}

	@Test
	fun rawSinkAndSource() {
		openFile().use {
			it.seek(3)
			val buffer = Buffer().apply { write(byteArrayOf(1, 2, 3)) }
			// Writes only the first two buffered bytes (1 and 2) at 3..4, leaving 3 in the buffer.
			it.rawSink.write(buffer, 2)
			assertEquals(5, it.position)
			it.seek(4)
			// From 4 only byte 2 is left, so the buffer then holds 3, 2.
			assertEquals(1, it.rawSource.readAtMostTo(buffer, 10))
			assertEquals(-1, it.rawSource.readAtMostTo(buffer, 10))
			assertContentEquals(byteArrayOf(3, 2), buffer.readByteArray())
		}
		assertContentEquals(byteArrayOf(0, 0, 0, 1, 2), Files.readAllBytes(file))
	}
}
