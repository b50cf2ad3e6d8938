package galretor.app.ui.product

// 砍价弹窗的空回调
val BargainFlagCallback = { _: Boolean ->
    Unit
}
