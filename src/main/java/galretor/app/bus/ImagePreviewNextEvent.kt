package galretor.app.bus

// 预览页点了继续
class ImagePreviewNextEvent
