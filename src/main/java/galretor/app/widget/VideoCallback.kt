package galretor.app.widget

import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack

/**
 * The product banner's player callbacks; it needs none beyond the defaults.
 */
class VideoCallback : GSYSampleCallBack()
