package ixlavik.raf

import kotlinx.io.files.Path

/**
 * Keeps a list of strings in a file: an Int count at position 0, then the strings, each written
 * with writeUTF. Appends the given texts, then lists them all.
 *
 * Usage: Example FILE [TEXT...]
 */
fun main(args: Array<String>) {
	if (args.isEmpty()) {
		println("Usage: Example FILE [TEXT...]")
		return
	}
	val texts = args.drop(1)
	RandomAccessFile(Path(args[0])).use { file ->
		// a new file starts with a count of 0
		if (file.length() == 0L) {
			file.writeAt(0) { writeInt(0) }
		}
		val count = file.readAt(0) { readInt() } + texts.size
		file.writeAt(file.length()) {
			texts.forEach { writeUTF(it) }
		}
		file.writeAt(0) { writeInt(count) }
		file.sync()

		var position = 4L
		repeat(count) {
			val text = file.readAt(position) { readUTF() }
			println("$position: $text")
			position = file.position
		}
		println("length: ${file.length()}")
	}
}
