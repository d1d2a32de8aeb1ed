/*
 * Turns failed backend responses and thrown errors into Persian text for the user. parseApiError
 * reads a JSON error body and tries, in order, a known digital-item code, a non-blank messageFa,
 * then a message containing Persian letters, falling back to a per-status message. userMessage
 * maps any Throwable to display text, and the two 401 checks match an ApiException by the exact
 * text of the message constants.
 */
package com.priterio.app.data

import java.io.IOException
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * True only when the message equals LoginRequiredMessage, which parseApiError returns for a 401
 * with a missing bearer token.
 */
fun Throwable.isLoginRequired() = this is ApiException && status == 401 && message == LoginRequiredMessage

fun Throwable.isSessionExpired() = this is ApiException && status == 401 && message == SessionExpiredMessage

private val errorJson = Json { ignoreUnknownKeys = true }

private val persianLetter = Regex("[\\u0600-\\u06FF]")

// Persian messages for the backend's error codes on digital items.
private val digitalErrorMessages = mapOf(
    160251L to "محتوای این کالا هنوز آماده نشده است",
    160253L to "گزارش مشکل برای این مزایده فعال نیست",
    160254L to "مهلت گزارش مشکل تمام شده است",
    160255L to "قبلاً برای این سفارش گزارش مشکل ثبت شده است",
    160256L to "این تحویل در وضعیت اختلاف نیست",
    160257L to "مزایده غیرفیزیکی قابل واگذاری نیست",
)

private fun statusMessage(status: Int): String = when {
    // A 401 body without usable text yields SessionExpiredMessage, which isSessionExpired then
    // recognises by exact text.
    status == 401 -> SessionExpiredMessage
    status == 403 -> "دسترسی ندارید"
    status == 404 -> "مورد درخواستی یافت نشد"
    status == 408 -> "زمان درخواست به پایان رسید. لطفاً دوباره تلاش کنید"
    status == 413 -> "حجم اطلاعات ارسالی بیش از حد مجاز است"
    status == 429 -> "تعداد درخواست‌ها زیاد است. کمی بعد دوباره تلاش کنید"
    // Every status of 500 or more, such as 503, shares one server message; unlisted codes such as
    // 400 show the number instead.
    status >= 500 -> "خطای سرور. لطفاً بعداً دوباره تلاش کنید"
    else -> "درخواست ناموفق بود ($status)"
}

// Text without any Persian letter is replaced by the generic message for the status.
private fun persianOnly(text: String, status: Int): String =
    if (persianLetter.containsMatchIn(text)) text else statusMessage(status)

fun digitalErrorMessage(code: JsonElement?): String? {
    val primitive = code as? JsonPrimitive
    // A code sent as a JSON string, such as "160251", is ignored, as is any number not in the
    // table.
    if (primitive == null || primitive.isString) return null
    return primitive.longOrNull?.let { digitalErrorMessages[it] }
}

fun parseApiCode(body: String?): Long? {
    if (body.isNullOrBlank()) return null
    return runCatching {
        // Bodies that fail to parse or are not JSON objects are caught by runCatching and give
        // null.
        val primitive = errorJson.parseToJsonElement(body).jsonObject["code"] as? JsonPrimitive
        if (primitive == null || primitive.isString) null else primitive.longOrNull
    }.getOrNull()
}

fun parseApiError(body: String?, status: Int): String {
    // An empty body is reported as a connection problem rather than by status.
    if (body.isNullOrBlank()) return NetworkErrorMessage
    return runCatching {
        val element = errorJson.parseToJsonElement(body).jsonObject
        if (status == 401 && element["message"]?.jsonPrimitive?.content == "Missing bearer token") {
            return LoginRequiredMessage
        }
        digitalErrorMessage(element["code"])?.let { return it }
        element["messageFa"]?.jsonPrimitive?.content
            ?.takeIf { it.isNotBlank() }
            ?.let { return URLDecoder.decode(it, "UTF-8") }
        // Example: status 503 with message "Internal" has no Persian letter, so the server message
        // is returned; a non-primitive array entry throws and falls to the same default.
        when (val message = element["message"]) {
            is JsonArray -> persianOnly(message.joinToString(" ") { it.jsonPrimitive.content }, status)
            is JsonPrimitive -> persianOnly(message.content, status)
            else -> statusMessage(status)
        }
    }.getOrDefault(statusMessage(status))
}

fun Throwable.userMessage(fallback: String = GenericErrorMessage): String? =
    if (isSessionExpired()) null else when {
        this is ApiException && !message.isNullOrBlank() -> message
        this is IOException -> NetworkErrorMessage
        // Other errors show their own message only when it is Persian.
        !message.isNullOrBlank() && persianLetter.containsMatchIn(message.orEmpty()) -> message
        else -> fallback
    }

const val InsufficientCoinCode = 90100L
const val InsufficientBalanceCode = 90102L

const val LoginRequiredMessage = "برای ادامه، وارد حساب خود شوید یا ثبت‌نام کنید."
const val SessionExpiredMessage = "نشست شما منقضی شده است. لطفاً دوباره وارد شوید"
const val GenericErrorMessage = "خطایی رخ داد. لطفاً دوباره تلاش کنید"
const val NetworkErrorMessage = "خطا در ارتباط با سرور. اتصال اینترنت خود را بررسی کنید"
