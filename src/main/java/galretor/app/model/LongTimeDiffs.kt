/*
 * Extension property that splits a millisecond count into days, hours, minutes and seconds, each
 * taken from the remainder left by the next larger unit.
 */
package galretor.app.model

// Splits a duration in milliseconds into days, hours, minutes and seconds.
val Long.timeDiffs: Array<Long?>
    get() {
        val values = arrayOfNulls<Long?>(4)
        values[0] = 0
        values[1] = 0
        values[2] = 0
        values[3] = 0
        // For example, 90061000 ms gives 1 day; the remainders 3661000, 61000 and 1000 then give 1
        // hour, 1 minute and 1 second.
        values[0] = this / (1000 * 60 * 60 * 24)

        val diff2 = this % (1000 * 60 * 60 * 24)
        values[1] = diff2 / (1000 * 60 * 60)

        val diff3 = this % (1000 * 60 * 60)
        values[2] = diff3 / (1000 * 60)

        val diff4 = this % (1000 * 60)
        values[3] = diff4 / 1000

        return values
    }
