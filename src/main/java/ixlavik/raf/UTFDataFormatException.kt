/*
 * Signals malformed or over-long modified UTF-8 data, as an IOException.
 */
package ixlavik.raf

import java.io.IOException

class UTFDataFormatException(
	message: String
) : IOException(message)
