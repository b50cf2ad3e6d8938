/*
 * Plays short effect sounds from a preloaded SoundPool and one streamed clip at a time through a
 * shared MediaPlayer. setup must run before play(SoundType) produces sound, since play only looks
 * up the ids that setup stored; an unknown type is silently skipped. play(json) releases any
 * current player, remembers the JSON in data, and both are cleared on completion or by
 * stopMediaPlayer.
 */
package galretor.app.utils

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import galretor.app.config.App
import galretor.core.Core
import org.json.JSONObject
import java.io.IOException

object SoundHelper {

    /**
     * The pool is created lazily on the voice-call stream and allows at most 3 sounds at once.
     */
    val soundpool: SoundPool by lazy {
        val attr = AudioAttributes.Builder()
            .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
            .build()
        SoundPool.Builder().setMaxStreams(3)//传入音频数量
            .setAudioAttributes(attr)//设置音频流的合适属性
            .build()
    }
    val resources = hashMapOf<SoundType, Int>()

    var mediaPlayer: MediaPlayer? = null

    var data: JSONObject? = null

    @Throws(IOException::class)
    fun setup() {
        SoundType.values().forEach {
            // openFd is closed by use after the load call, and the returned sound id is stored per
            // type. A missing asset throws IOException, and the types loaded before it keep their
            // ids.
            val resourceId = Core.instance.assets.openFd("sounds/${it.value}.mp3").use { fd -> soundpool.load(fd, 1) }
            resources[it] = resourceId
        }

    }

    fun play(soundType: SoundType, enable: Boolean = true) {
        if (!enable) {
            return
        }
        // The sound plays at half volume on both channels, with priority 1, no loop and normal
        // rate.
        resources[soundType]?.let { soundId ->
            soundpool.play(soundId, 0.5f, 0.5f, 1, 0, 1f)
        }
    }

    fun play(json: JSONObject, onComplete: () -> Unit) {
        try {
            // The previous player is stopped and released before it is replaced, so only one
            // player holds resources.
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            this.data = json
            val url = json.optString("src")
            // MediaPlayer.create returns null on failure, and then the let block below is skipped.
            mediaPlayer = MediaPlayer.create(App.instance, Uri.parse(url))
            mediaPlayer?.let {

                it.setOnPreparedListener {
                    it.start()
                }
                //播放完成 释放资源

                it.setOnCompletionListener {
                    mediaPlayer?.stop()
                    mediaPlayer?.release()
                    mediaPlayer = null
                    this.data = null
                    // onComplete fires only on natural completion. stopMediaPlayer and a replacing
                    // play call do not invoke it.
                    onComplete()
                }
                // create() has prepared the player already, so it starts here.
                it.start()
            }


        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun pauseMediaPlayer() {
        // Pause and resume do nothing when no player exists.
        mediaPlayer?.pause()

    }

    fun resumeMediaPlayer() {
        mediaPlayer?.start()


    }

    fun stopMediaPlayer() {

        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        data = null
    }
}
