package de.weltalor.umd.resources

import android.content.Context
import java.io.IOException
import kotlin.text.Charsets

object RawResourceReader {

	/**
	 * Reads a raw resource as UTF-8 text; returns an empty string on I/O errors.
	 */
	fun readRawResource(context: Context, resourceID: Int): String {
		var message = ""

		try {
			// A missing resource ID throws Resources.NotFoundException, which is not an
			// IOException and reaches the caller.
			val inputStream = context.getResources().openRawResource(resourceID)
			val length = inputStream.available()
			val buffer = ByteArray(length)

			inputStream.read(buffer)
			message = String(buffer, Charsets.UTF_8)
			inputStream.close()
		}
		catch (e: IOException) {
			e.printStackTrace()
			message = ""
		}

		// An empty result cannot be told apart from an empty resource.
		return message
	}
}
