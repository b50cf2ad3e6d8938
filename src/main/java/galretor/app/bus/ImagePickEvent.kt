package galretor.app.bus

import galretor.app.image.entity.LocalMedia

// 选图结果
data class ImagePickEvent(val code: String?, val selected: List<LocalMedia>)
