/*
 * Holds one live broadcast record with mostly nullable text fields, plus a status derived from
 * liveStatus.
 */
package galretor.app.model

data class Live(
	val id: String,
	val roomid: String?,
	val name: String?,
	val duration: String?,

	val liveStatus: String?,
	val liveStatusText: String?,

	val cover: String?,
	val shareImage: String?,
	val feedsImage: String?,
	val anchorName: String?,
	val startAt: String?,
	val endAt: String?,
	val merchant: Merchant?,
	val timeText: String
) {
	/**
	 * Null or unrecognised liveStatus strings give null.
	 */
	val localLiveStatus: LiveStatus? get() = LiveStatus.getByValue(liveStatus ?: "")
}
