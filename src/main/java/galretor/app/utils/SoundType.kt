/*
 * Lists the sound effects. Each value is the base name of sounds/<value>.mp3, which
 * SoundHelper.setup loads.
 */
package galretor.app.utils

enum class SoundType(val value: String) {
    /**
     * 退出频道
     */
    ExitChannel("exit_channel"),
    /**
     * 用户加入频道
     */
    UserJoin("user_join"),
    /**
     * 用户退出频道
     */
    UserLeave("user_leave"),
    /**
     * 全体禁听
     */
    HeadMute("head_mute"),
    /**
     * 取消全体禁听
     */
    HeadMuteCancel("head_mute_cancel"),
    /**
     * 全体禁言
     */
    MicroMute("micro_mute"),
    /**
     * 取消全体禁言
     */
    MicroMuteCancel("micro_mute_cancel"),
    /**
     * 互动节目空格开始
     */
    Space("space");

    companion object {
        /**
         * Does an exact, case-sensitive search: "space" gives Space, while "Space" returns null.
         */
        fun getByValue(value: String): SoundType? = values().find { it.value == value }
    }
}
