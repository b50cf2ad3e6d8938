/*
 * Loads the emoji table from the asset emoji_names.json through Gson once, on first access.
 * getName does a linear search and falls back to an empty string.
 */
package galretor.app.utils

import com.google.gson.reflect.TypeToken
import galretor.core.Core

object EmojiUtils {

    /**
     * The getter is renamed so it does not clash with the JVM signature of the explicit getData()
     * below.
     */
    @get:JvmName("loadedData")
    private val data: Array<Map<String, String>> by lazy {
        val json = Core.instance.assets.open("emoji_names.json").bufferedReader().use { it.readText() }
        Core.gson.fromJson<Array<Map<String, String>>>(json, object : TypeToken<Array<Map<String, String>>>() {}.type)
    }

    /**
     * 通过表情的唯一代码获取表情在聊天中的名字
     */
    fun getName(emoji: String): String {
        return this.data.find { it["code"] == emoji }?.get("name") ?: ""
    }

    fun getData(): Array<Map<String, String>> {
        return data
    }
}
