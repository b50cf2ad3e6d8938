package galretor.core.extensions

import galretor.core.Core

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import retrofit2.HttpException

import java.io.IOException
import java.net.SocketTimeoutException
import java.security.MessageDigest

fun String.md5Encode(): String? =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

fun Float?.to2DecimalsString(): String = String.format("%.2f", this ?: 0f)

/**
 * A JSON body written by Core.gson: a map keeps its keys, an object's fields are snake_case.
 */
fun Any.toRequestBody(): RequestBody =
    RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), Core.gson.toJson(this))

/**
 * The text shown to the user; a failed request carries the server's error.message.
 */
fun Throwable.getFriendlyErrorMessage(): String = when (this) {
    is HttpException -> message().takeUnless { it.isNullOrEmpty() } ?: "请求失败（${code()}）"
    is SocketTimeoutException -> "网络超时，请稍后再试"
    is IOException -> "网络连接失败，请检查网络"
    else -> message ?: "发生错误"
}

fun isNull(any: Any?): Boolean = any == null

val Any?.isNotNull: Boolean
    get() = this != null
