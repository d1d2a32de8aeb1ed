/*
 * Constant Persian UI text for a digital item's delivery, content reveal, copying and problem
 * reporting, kept in one object so every screen shows the same wording.
 */
package com.priterio.app.ui

object DigitalStrings {
    const val Badge = "دیجیتال"
    const val StatusTitle = "کالای دیجیتال"
    const val Waiting = "در انتظار تحویل توسط پشتیبانی"
    const val Ready = "محتوای شما آماده نمایش است"
    const val Reveal = "نمایش محتوا"
    const val Revealing = "در حال دریافت…"
    const val ContentTitle = "محتوای کالا"
    const val Copy = "کپی"
    const val Copied = "کپی شد"
    const val Report = "گزارش مشکل"
    const val ReportSheetTitle = "گزارش مشکل"
    const val ReportReason = "شرح مشکل"
    const val ReportSubmit = "ثبت گزارش"
    /**
     * Disputed through Rejected word the report outcomes, and Refunded says the amount went back
     * to the wallet.
     */
    const val Disputed = "گزارش شما ثبت شد و در حال بررسی است"
    const val Resolved = "گزارش شما بررسی شد"
    const val Refunded = "مبلغ به کیف پول بازگردانده شد"
    const val Rejected = "گزارش رد شد"
    const val ReportDeadline = "مهلت گزارش مشکل"
    const val RevealFailed = "دریافت محتوا ناموفق بود"
    const val ReportFailed = "ثبت گزارش ناموفق بود"
    const val CopyFailed = "کپی ناموفق بود"
}
