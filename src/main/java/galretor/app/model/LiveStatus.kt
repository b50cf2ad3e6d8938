/*
 * Maps status strings to enum entries and builds a display tab for each status.
 */
package galretor.app.model

/// <summary>直播状态, 0:全部, 1:正在直播, 2:直播预告, 3:直播回放</summary>
enum class LiveStatus(val value: String) {
	All("all"),
	Live("live"),
	Pending("pending"),
	Finished("finished");

	val tab: Tab
		get() = Tab(
			when (this) {
				All -> "全部"
				Live -> "正在直播"
				Pending -> "直播预告"
				Finished -> "直播回放"
			}, Filter(null, value)
		)

	companion object {
		fun getByValue(value: String): LiveStatus? {
			// Exact, case-sensitive match; returns null when nothing matches.
			return values().firstOrNull { it.value == value }
		}
	}
}
