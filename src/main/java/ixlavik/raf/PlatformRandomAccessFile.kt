/*
 * Adapts a java.io.RandomAccessFile to kotlinx-io's RawSource and RawSink, so one open file is
 * read and written at a single shared file pointer. Reads and writes copy bytes straight between
 * the file and the Buffer's segments through UnsafeBufferOperations. Each transfer moves the
 * pointer that seek sets and position reports. flush syncs the file descriptor to the storage
 * device.
 */
package ixlavik.raf

import kotlinx.io.Buffer
import kotlinx.io.RawSink
import kotlinx.io.RawSource
import kotlinx.io.files.Path
import kotlinx.io.unsafe.UnsafeBufferOperations
import kotlinx.io.UnsafeIoApi

class PlatformRandomAccessFile(
	path: Path,
	mode: RandomAccessFile.Mode,
) : RawSink, RawSource {
	private val file: java.io.RandomAccessFile = java.io.RandomAccessFile(
		path.toString(), when (mode) {
			RandomAccessFile.Mode.READ -> "r"
			RandomAccessFile.Mode.READ_WRITE -> "rw"
		}
	)

	val position: Long get() = file.filePointer

	fun seek(position: Long) {
		file.seek(position)
	}

	@OptIn(UnsafeIoApi::class)
	override fun readAtMostTo(sink: Buffer, byteCount: Long): Long {
		require(byteCount >= 0) { "byteCount: $byteCount" }
		if (byteCount == 0L) {
			return 0L
		}

		// stays -1 (end of file) unless something was read
		var read = -1L
		// A minimum of 1 asks for a tail segment with at least one free byte. The lambda then
		// fills at most byteCount of that segment's free range.
		UnsafeBufferOperations.writeToTail(sink, 1) { data, startIndex, endIndex ->
			val capacity = minOf((endIndex - startIndex).toLong(), byteCount).toInt()
			file.seek(position)
			val bytesRead = file.read(data, startIndex, capacity)
			if (bytesRead > 0) {
				read = bytesRead.toLong()
			}
			// The lambda must report how many bytes it added to the segment, so -1 at end of file
			// becomes 0. The -1 is still returned through `read`.
			bytesRead.coerceAtLeast(0)
		}
		return read
	}

	@OptIn(UnsafeIoApi::class)
	override fun write(source: Buffer, byteCount: Long) {
		require(byteCount >= 0) { "byteCount: $byteCount" }

		var remainingByteCount = byteCount
		// Each readFromHead call exposes one head segment only, so the loop repeats until
		// byteCount bytes have spanned all needed segments.
		while (remainingByteCount > 0) {
			UnsafeBufferOperations.readFromHead(source) { data, startIndex, endIndex ->
				val capacity = minOf((endIndex - startIndex).toLong(), remainingByteCount).toInt()
				file.seek(position)
				file.write(data, startIndex, capacity)

				remainingByteCount -= capacity

				capacity
			}
		}
	}

	override fun flush() {
		// Writes go straight to the file with no buffering here, so flushing means forcing the OS
		// to persist them.
		file.fd.sync()
	}

	override fun close() {
		file.close()
	}

	fun length(): Long = file.length()
	fun setLength(newSize: Long) = file.setLength(newSize)
}
