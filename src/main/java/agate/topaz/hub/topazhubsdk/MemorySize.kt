/*
 * Reads the first line of /proc/meminfo, takes the last run of digits on it as a kilobyte count
 * and formats it in the largest unit whose value exceeds 1, with up to two decimals.
 */
package agate.topaz.hub.topazhubsdk

import java.io.IOException
import java.io.RandomAccessFile
import java.text.DecimalFormat
import java.util.regex.Pattern

class MemorySize {

    fun GetMemorySize() : String {
        var memorySize = ""

        val df = DecimalFormat("#.##")
        try {
            val memoryRaw = RandomAccessFile("/proc/meminfo", "r")

            val memInfoLine = memoryRaw.readLine()
            val pattern = Pattern.compile("(\\d+)")

            val m = pattern.matcher(memInfoLine!!)
            var memoryKBytesText = ""
            // Keeps the last match, e.g. "MemTotal: 3809256 kB" gives 3809256, which formats as
            // 3.63 GB.
            while (m.find()) memoryKBytesText = m.group(1)!!
            memoryRaw.close()

            // The value read from /proc/meminfo is in kB
            val memoryKBytes = java.lang.Double.parseDouble(memoryKBytesText)
            val memoryMBytes = memoryKBytes / 1024.0
            val memoryGBytes = memoryKBytes / 1048576.0
            val memoryTBytes = memoryKBytes / 1073741824.0

            memorySize = if (memoryTBytes > 1) df.format(memoryTBytes) + " TB"
            else if (memoryGBytes > 1) df.format(memoryGBytes) + " GB"
            else if (memoryMBytes > 1) df.format(memoryMBytes) + " MB"
            else df.format(memoryKBytes) + " KB"

        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Empty when reading the file throws IOException; other exceptions, such as parseDouble on
        // a line with no digits, propagate to the caller.
        return memorySize
    }

}
