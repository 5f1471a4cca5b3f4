/*
 * Stateless helpers for search highlighting, time and unit conversion, and reading asset bytes.
 * highlightString is the only one that depends on MainActivity, which it reads for its
 * isWhiteTheme value.
 */
package com.velbetra.reader

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.util.TypedValue
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

class Tools {

    companion object {
        fun highlightString(input: Spanned, query: String, controller: MainActivity): SpannableString {
            var indexOfQuery: Int
            var offset = 0
            val result = SpannableString(input)
            val existingSpans = result.getSpans(0, result.length, BackgroundColorSpan::class.java)
            // Earlier background spans are stripped first, so highlights from a previous query do
            // not stay next to the new ones.
            existingSpans.forEach { result.removeSpan(it) }
            // An empty query returns the text with all background highlights cleared.
            if (query == "") return result
            // The third argument makes matching case-insensitive.
            indexOfQuery = result.indexOf(query, offset, true)
            println("***: $indexOfQuery")
            while (indexOfQuery >= 0) {
                result.setSpan(
                    BackgroundColorSpan(if (controller.isWhiteTheme) Color.YELLOW else Color.parseColor("#CC3367")),
                    indexOfQuery,
                    indexOfQuery + query.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Searching resumes after the whole match, so matches never overlap: "aa" in
                // "aaaa" marks indices 0 and 2 only.
                offset = indexOfQuery + query.length
                indexOfQuery = result.indexOf(query, offset, true)
            }
            return result
        }

        /**
         * The value is truncated, not rounded: 5,400,000 ms gives 1.
         */
        fun toHours(miliSeconds: Long): Int {
            return TimeUnit.MILLISECONDS.toHours(miliSeconds).toInt()
        }

        /**
         * This is the total in minutes, not the remainder after hours: 5,400,000 ms gives 90.
         */
        fun toMinutes(miliSeconds: Long): Int {
            return TimeUnit.MILLISECONDS.toMinutes(miliSeconds).toInt()
        }

        /**
         * Scales by the display density: 16 dp at density 2.0 gives 32 px.
         */
        fun fromDPToPX(context: Context, dp: Float): Float {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
        }

        fun getBytesFromFile(context: Context, fileName: String): Array<Byte> {
            val inputStream = context.assets.open(fileName)
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var bytesRead: Int
            val output = ByteArrayOutputStream()
            inputStream.use {
                // Reads in buffer-sized chunks until read returns -1, and writes only the bytes
                // filled on each pass.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                }
            }
            // Each byte is boxed into an Array<Byte>, not returned as a primitive ByteArray.
            return output.toByteArray().toTypedArray()
        }

        fun getDuration(from: Long, to: Long): Long {
            // The result is negative when to is earlier than from.
            return to - from
        }
    }

}
