/*
 * Converts between Date and display strings. The birthday helpers use the pattern yyyy-MM-dd and
 * let parse errors propagate to the caller. The other string helpers parse a full timestamp,
 * reformat it and return an empty string on any exception, while getDate returns null instead.
 * Each call builds its own SimpleDateFormat, so no formatter instance is shared between threads.
 */
package galretor.app.utils

import java.text.SimpleDateFormat
import java.util.Date

class DateUtils {


    companion object{

        fun getBirthDay(date: Date): String {

            return SimpleDateFormat("yyyy-MM-dd").format(date)

        }

        fun getBirthDayDate(string: String): Date {

            // An unparseable string throws ParseException here, because this helper has no catch.
            return SimpleDateFormat("yyyy-MM-dd").parse(string)

        }

        fun getMonthDayTimeString(string: String): String {

            try {
                val date = SimpleDateFormat("yyyy-MM-dd HH:mm:SS").parse(string)
                // A timestamp from an earlier or later year keeps the year prefix (yyyy年MM月dd日
                // HH:mm). A timestamp from the current year shows only month, day and time.
                return if (date.year != Date().year) {
                    SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(date)
                } else {

                    SimpleDateFormat("MM月dd日 HH:mm").format(date)
                }
            } catch (e: Exception) {
                return ""
            }


        }

        fun getYearMonthDayHourMinuteString(string: String): String {

            try {
                val date = SimpleDateFormat("yyyy-MM-dd HH:mm:SS").parse(string)
                return SimpleDateFormat("yyyy.MM.dd HH:mm").format(date)
            } catch (e: Exception) {
                return ""
            }


        }

        fun getHourMinuteString(string: String): String {

            try {
                val date = SimpleDateFormat("yyyy-MM-dd HH:mm:SS").parse(string)
                return SimpleDateFormat("HH:mm").format(date)
            } catch (e: Exception) {
                return ""
            }


        }

        fun getYMHMString(string: String, separator: String = "-"): String {

            try {
                val date = SimpleDateFormat("yyyy-MM-dd HH:mm:SS").parse(string)
                // The separator goes between year, month and day only. For example, "/" gives the
                // pattern yyyy/MM/dd HH:mm, and the default gives yyyy-MM-dd HH:mm.
                return SimpleDateFormat("yyyy" + separator + "MM" + separator + "dd HH:mm").format(date)
            } catch (e: Exception) {
                return ""
            }


        }

        fun getDate(string: String): Date? {

            try {
                val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(string)
                return date
            } catch (e: Exception) {
                return null
            }


        }
    }
}
