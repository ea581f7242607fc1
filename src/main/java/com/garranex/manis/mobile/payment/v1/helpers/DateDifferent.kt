package com.garranex.manis.mobile.payment.v1.helpers

import java.text.SimpleDateFormat

/**
 * Turns the span between two yyyy-MM-dd HH:mm strings into text with day, hour and minute labels,
 * leaving out zero parts. A parse failure returns "-".
 */
object DateDifferent {
    @JvmStatic
    fun main(vararg args: String): String {
        // The arguments are read before the try block, so passing fewer than two strings throws
        // instead of returning "-".
        val startDateStr = args[0]
        val endDateStr = args[1]
        val datePattern = "yyyy-MM-dd HH:mm"
        val sdf = SimpleDateFormat(datePattern)

        var sb = ""
        try {
            val dateStart = sdf.parse(startDateStr)
            val dateStop = sdf.parse(endDateStr)

            val diff = dateStop!!.time - dateStart!!.time

            // Leading zero parts are dropped from the result
            var diffMinutes = (diff / (60 * 1000) % 60).toString()
            diffMinutes = "$diffMinutes menit, ".replace("^0 menit, ".toRegex(), "")
            var diffHours = (diff / (60 * 60 * 1000) % 24).toString()
            diffHours = "$diffHours jam, ".replace("^0 jam, ".toRegex(), "")
            var diffDays = (diff / (24 * 60 * 60 * 1000)).toString()
            diffDays = "$diffDays hari, ".replace("^0 hari, ".toRegex(), "")
            sb += "$diffDays$diffHours$diffMinutes"
            // A zero difference leaves an empty string here, because all three parts were removed.
            sb = sb.replace(", ", " ")
        } catch (e: Exception) {
            e.printStackTrace()
            sb = "-"
        }

        return sb
    }
}
