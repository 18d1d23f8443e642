/*
 * Holds the two bar-color palettes used by the chart sets and turns stored timestamp strings into
 * short date labels for the x-axis.
 */
package app.speedtest3

import android.graphics.Color

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object ChartUtils {
    /**
     * Seven colors, one for each bar set, in the order the chart builds them.
     */
    private val LIGHT_COLORS = intArrayOf(
            Color.rgb(0xff, 0x8c, 0x00), Color.rgb(0x40, 0x59, 0x80), Color.rgb(0xdc, 0xdc, 0xdc),
            Color.rgb(0x6a, 0xa7, 0x86), Color.rgb(0x35, 0xc2, 0xd1), Color.rgb(0x33, 0x33, 0xff), Color.rgb(0xd3, 0x2f, 0x2f)
    )

    /**
     * Eight colors, although callers read only indices 0 to 6.
     */
    private val DARK_COLORS = intArrayOf(
            Color.rgb(0x37, 0xa4, 0xa4), Color.rgb(0x37, 0x00, 0xff), Color.rgb(0xc4, 0xa4, 0x54),
            Color.rgb(0x8d, 0xb4, 0xcb), Color.rgb(0x77, 0x45, 0x60), Color.rgb(0x35, 0xc2, 0xd1), Color.rgb(0x33, 0x33, 0xff), Color.rgb(0xd3, 0x2f, 0x2f)
    )

    @JvmStatic
    fun getLightColors(): IntArray {
        // Returns the shared array itself, so writing into it changes the palette for every later
        // caller.
        return LIGHT_COLORS
    }

    @JvmStatic
    fun getDarkColors(): IntArray {
        return DARK_COLORS
    }

    @JvmStatic
    fun formatDate(timestamp: String): String {
        // An empty timestamp gets the placeholder "N/A" instead of a parse.
        if (timestamp.length == 0) {
            return "N/A"
        }
        val cal = Calendar.getInstance()
        // The string must be decimal epoch milliseconds, or parseLong throws
        // NumberFormatException. The date uses the device's default time zone.
        cal.setTimeInMillis(java.lang.Long.parseLong(timestamp))
        return SimpleDateFormat("dd-MM-yy", Locale.US).format(cal.getTime())
    }
}
