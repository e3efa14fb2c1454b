package ixlavik.raf

import kotlinx.io.InternalIoApi
import kotlinx.io.RawSink
import kotlinx.io.RawSource
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.buffered
import kotlinx.io.files.Path

class RandomAccessFile(
	path: Path,
	mode: Mode = Mode.READ_WRITE
) : AutoCloseable {

	private val file = PlatformRandomAccessFile(path, mode)
	/**
	 * rawSink and rawSource only read file, which is set on the line above, so these three lines
	 * must keep this order.
	 */
	private val sink = rawSink.buffered()
	private val source = rawSource.buffered()

	val position: Long get() = file.position

	val rawSink: RawSink get() = file
	val rawSource: RawSource get() = file

	enum class Mode {
		READ,
		READ_WRITE
	}

	fun seek(newPosition: Long) {
		require(newPosition >= 0) { "Negative position: $newPosition" }
		file.seek(newPosition)
	}

	fun length(): Long = file.length()
	fun setLength(newLength: Long) {
		require(newLength >= 0) { "Negative length: $newLength" }
		file.setLength(newLength)
	}

	fun sync() = file.flush()

	override fun close() = file.close()

	/**
	 * Seeks to [position] and runs [block] on the buffered sink, emitting what it wrote afterwards.
	 * */
	@OptIn(InternalIoApi::class)
	fun writeAt(position: Long, block: Sink.() -> Unit) {
		seek(position)
		try {
			block(sink)
		} finally {
			// Runs even if block throws, so bytes written before the failure still reach the file.
			sink.emit()
			// Drops anything left so a later call does not write these bytes at another position.
			sink.buffer.clear()
		}
	}

	/**
	 * Seeks to [position] and runs [block] on the buffered source, returning its result.
	 * */
	@OptIn(InternalIoApi::class)
	fun <T> readAt(position: Long, block: Source.() -> T): T {
		seek(position)
		try {
			return block(source)
		} finally {
			// move back over bytes that were buffered but not consumed by the block
			seek(this.position - source.buffer.size)
			// Example: at 100 the source pulled 50 bytes and block used 4, so the pointer goes
			// from 150 back to 104.
			source.buffer.clear()
		}
	}
}
