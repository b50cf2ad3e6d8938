package galretor.app.model

/**
 * Days, hours, minutes and seconds of a duration in milliseconds.
 */
fun getTimeDiffs(ms: Long): Array<Long> = ms.timeDiffs.map { it ?: 0L }.toTypedArray()

@JvmName("longGetTimeDiffs")
fun Long.getTimeDiffs(): Array<Long> = getTimeDiffs(this)
