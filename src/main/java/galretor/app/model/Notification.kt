/*
 * Holds one notification; only content and isRead can change after creation.
 */
package galretor.app.model

data class Notification(
	val id: String,
	val title: String?,
	var content: String?,

	val linkType: String?,
	val link: String?,

	var isRead: Boolean,
	val createdAt: String?,
	val createdAtText: String?,
) {
	/**
	 * String constants for the notification types.
	 */
	companion object {
		/// <summary>类型:system=系统消息,order=订单消息</summary>
		const val TypeSystem = "system"
		const val TypeOrder = "order"
	}
}
