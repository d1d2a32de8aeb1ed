package com.priterio.app.ui

import com.priterio.app.data.Auction
import com.priterio.app.data.Order
import com.priterio.app.data.OrderLine

/**
 * Shared by the validation and the counter text, so both always agree on the limit.
 */
const val DisputeReasonMax = 1_000

const val ProductKindDigital = "digital"

// ── Status & category mapping ────────────────────────────────────────────────

fun digitalCategoryOf(raw: String?): DigitalCategory? = when (raw) {
    "ticket" -> DigitalCategory.Ticket
    "giftCard" -> DigitalCategory.GiftCard
    "voucher" -> DigitalCategory.Voucher
    "license" -> DigitalCategory.License
    "account" -> DigitalCategory.Account
    "other" -> DigitalCategory.Other
    else -> null
}

/** Unknown raw values degrade to [DigitalStatus.Pending] (waiting-for-admin). */
fun digitalStatusOf(raw: String?): DigitalStatus = when (raw) {
    "delivered" -> DigitalStatus.Delivered
    "disputed" -> DigitalStatus.Disputed
    "resolved" -> DigitalStatus.Resolved
    else -> DigitalStatus.Pending
}

/**
 * Any other value, including null, gives null, which a Resolved status shows as plain Resolved.
 */
fun digitalResolutionOf(raw: String?): DigitalResolution? = when (raw) {
    "refunded" -> DigitalResolution.Refunded
    "rejected" -> DigitalResolution.Rejected
    else -> null
}

/** The category's fixed Persian label. */
fun digitalCategoryLabel(category: DigitalCategory): String = when (category) {
    DigitalCategory.Ticket -> "بلیت"
    DigitalCategory.GiftCard -> "گیفت‌کارت"
    DigitalCategory.Voucher -> "کد تخفیف"
    DigitalCategory.License -> "لایسنس"
    DigitalCategory.Account -> "حساب کاربری"
    DigitalCategory.Other -> "سایر"
}

/**
 * Exact, case-sensitive match; any other productKind value counts as physical.
 */
fun isDigital(auction: Auction): Boolean = auction.productKind == ProductKindDigital

/**
 * The "دیجیتال" badge for a digital product. Returns null for physical
 * products. A digital product with an unknown / missing category still shows
 * the generic "دیجیتال" label.
 */
fun digitalBadgeText(auction: Auction): String? {
    if (!isDigital(auction)) return null
    val category = digitalCategoryOf(auction.digitalCategory) ?: return "دیجیتال"
    return "دیجیتال · ${digitalCategoryLabel(category)}"
}

// ── Phase ────────────────────────────────────────────────────────────────────

private fun phaseOf(
    status: DigitalStatus,
    resolution: DigitalResolution?,
): DigitalPhase = when (status) {
    DigitalStatus.Pending -> DigitalPhase.Waiting
    DigitalStatus.Delivered -> DigitalPhase.Ready
    DigitalStatus.Disputed -> DigitalPhase.Disputed
    // A resolved report was either refunded or rejected; `resolution`
    // disambiguates, and without one it is shown as plainly resolved.
    DigitalStatus.Resolved -> when (resolution) {
        DigitalResolution.Refunded -> DigitalPhase.Refunded
        DigitalResolution.Rejected -> DigitalPhase.Rejected
        null -> DigitalPhase.Resolved
    }
}

fun digitalPhaseMessage(phase: DigitalPhase): String = when (phase) {
    DigitalPhase.Waiting -> "در انتظار تحویل توسط پشتیبانی"
    DigitalPhase.Ready -> "محتوای شما آماده نمایش است"
    DigitalPhase.Disputed -> "گزارش شما ثبت شد و در حال بررسی است"
    DigitalPhase.Rejected -> "گزارش رد شد"
    DigitalPhase.Refunded -> "مبلغ به کیف پول بازگردانده شد"
    DigitalPhase.Resolved -> "گزارش شما بررسی شد"
}

/**
 * Everything the order-detail digital block needs, from the order line. Null
 * for physical lines and for digital lines missing their `digital` snapshot.
 */
fun digitalView(line: OrderLine): DigitalView? {
    // Both checks are needed: a digital line without a snapshot has nothing to show, and a
    // snapshot on a non-digital line is ignored.
    val snapshot = line.digital ?: return null
    if (line.productKind != ProductKindDigital) return null

    // Unknown status strings become Pending, so an unrecognized line shows as Waiting and can
    // neither reveal nor dispute.
    val phase = phaseOf(digitalStatusOf(snapshot.status), digitalResolutionOf(snapshot.resolution))
    return DigitalView(
        phase = phase,
        message = digitalPhaseMessage(phase),
        // Two independent failsafes: the flag AND a phase that can reveal at all.
        canReveal = snapshot.canReveal && phase != DigitalPhase.Waiting && phase != DigitalPhase.Refunded,
        canDispute = snapshot.canDispute && phase == DigitalPhase.Ready,
        // Null when there is no open dispute window.
        deadline = if (snapshot.canDispute && phase == DigitalPhase.Ready) {
            // Kept in step with canDispute, so a deadline is never shown without a usable dispute
            // action.
            snapshot.disputeDeadline
        } else {
            null
        },
    )
}

/**
 * An [Order] after a dispute is submitted: every delivered digital line moves
 * to "disputed" and stops offering a dispute. Lines in any other state are
 * left untouched, and so is every non-digital line.
 */
fun markDisputed(order: Order): Order = order.copy(
    items = order.items.map { line ->
        val d = line.digital
        // Only lines currently mapping to Delivered change; pending, disputed and resolved lines
        // keep their snapshot.
        if (d != null && line.productKind == ProductKindDigital &&
            digitalStatusOf(d.status) == DigitalStatus.Delivered
        ) {
            // The raw "disputed" string maps back to DigitalPhase.Disputed in digitalView, and
            // clearing canDispute keeps the flag consistent with that phase.
            line.copy(digital = d.copy(status = "disputed", canDispute = false))
        } else {
            line
        }
    },
)

// ── Dispute sheet validation ─────────────────────────────────────────────────

/** A disputeReason is 1–1,000 characters *after trimming*; whitespace-only fails. */
fun disputeDraft(raw: String): DisputeDraft {
    val trimmed = raw.trim()
    // Example: raw "  abc  " yields text "abc" but a counter of 7/1000, so input with
    // trailing spaces can show more than 1000 and still submit.
    val valid = trimmed.isNotEmpty() && trimmed.length <= DisputeReasonMax
    // The counter counts what the user typed, not the trimmed copy — it is
    // telling them how close they are to the limit.
    return DisputeDraft(
        text = trimmed,
        valid = valid,
        counter = faDigits("${raw.length}/$DisputeReasonMax"),
    )
}

// ── Checkout ─────────────────────────────────────────────────────────────────

fun checkoutKind(auction: Auction?): CheckoutKind = when {
    // An unknown product must never reveal delivery fields, so the checkout
    // stays in the loading state rather than defaulting either way.
    auction == null -> CheckoutKind.Loading
    isDigital(auction) -> CheckoutKind.Digital
    else -> CheckoutKind.Physical
}

/**
 * Loading shows no delivery steps, the same as Digital.
 */
fun showsDeliverySteps(kind: CheckoutKind): Boolean = kind == CheckoutKind.Physical

/**
 * The id of an already-approved order for this product, extracted locally from
 * the fetched order list.
 */
fun approvedOrderId(orders: List<Order>?, auctionId: String): String? =
    orders?.firstOrNull { order ->
        order.status == "approved" && order.items.any { it.itemId == auctionId }
    }?.id

/**
 * Repeat payment is blocked once the product is paid, or once a product that
 * is not a deal has finished. A remembered paid order id always blocks.
 */
fun repeatPaymentBlocked(auction: Auction?, paidOrderId: String?): Boolean {
    // Order matters: a remembered paid id blocks even before the auction loads, a null auction
    // otherwise does not block, paid beats deal, and a finished deal stays payable.
    if (paidOrderId != null) return true
    val a = auction ?: return false
    if (a.isPaid) return true
    if (a.isDeal) return false
    return a.isFinished
}

/** What the customer pays for the product: a deal adds its deal price to the goods price. */
fun checkoutCharge(auction: Auction?): CheckoutCharge {
    // Null yields all zeros. Example: a deal with goodsPrice 100 and dealPrice 20 gives (100, 20,
    // 120); a non-deal with finishPrice 90 gives (90, 0, 90).
    val a = auction ?: return CheckoutCharge(0.0, 0.0, 0.0)
    if (!a.isDeal) return CheckoutCharge(a.finishPrice, 0.0, a.finishPrice)
    // A zero or negative dealPrice adds nothing, so the total never drops below goodsPrice.
    val premium = if (a.dealPrice > 0) a.dealPrice else 0.0
    return CheckoutCharge(a.goodsPrice, premium, a.goodsPrice + premium)
}

/**
 * The seller's closed price: `goodsPrice` when it is set, otherwise
 * `finishPrice`.
 */
fun dealClosedPrice(auction: Auction?): Double {
    val a = auction ?: return 0.0
    return if (a.goodsPrice > 0) a.goodsPrice else a.finishPrice
}

/**
 * Listing hint expressed with the delta between the market price and the
 * closed price. A negative delta means the closed price already exceeds the
 * market price, so no listing can be made.
 */
fun sellerListingHint(
    closedPrice: Double,
    marketPrice: Double,
): String {
    // Example: market 500 and closed 420 give a maximum listing of 80; a delta of exactly 0 still
    // shows the hint rather than the refusal.
    val delta = marketPrice - closedPrice
    return if (delta < 0.0) {
        "قیمت بسته شده از قیمت بازار بیشتر است و نمی‌توانید آگهی ثبت کنید."
    } else {
        "بیشترین قیمت آگهی ${formatToman(delta)} است تا قیمت محصول از بازار بالاتر نرود."
    }
}

/** Decide-tab seller surface: one unit per product, none once it is paid. */
fun listingAvailableCount(auction: Auction): Int =
    if (auction.isPaid) 0 else 1

/**
 * Built from checkoutCharge, so for a deal the payable includes the premium; the profit goes
 * negative when the total exceeds marketPrice.
 */
fun listingPrices(auction: Auction): ListingPrices {
    val charge = checkoutCharge(auction)
    return ListingPrices(
        closed = charge.goods,
        sale = charge.sale,
        payable = charge.total,
        market = auction.marketPrice,
        profit = auction.marketPrice - charge.total,
    )
}

fun checkoutStatusLabel(auction: Auction?): String =
    if (auction != null && auction.isDeal) "آگهی واگذاری" else "برنده شدید"

/**
 * Only an unpaid, finished deal reads as expired; every other case, including a null auction, gets
 * the already-paid text.
 */
fun settledPurchaseNote(auction: Auction?): String {
    val a = auction
    return if (a != null && a.isFinished && a.isDeal && !a.isPaid) {
        "مهلت خرید این سفارش تمام شده است."
    } else {
        "این سفارش قبلاً پرداخت شده است."
    }
}

fun canContinueCheckout(
    kind: CheckoutKind,
    accepted: Boolean,
    hasAddress: Boolean,
): Boolean = when (kind) {
    CheckoutKind.Physical -> accepted && hasAddress
    CheckoutKind.Digital -> accepted
    CheckoutKind.Loading -> false
}

/**
 * A null auction maps to Loading and therefore to Tracking.
 */
fun afterPayment(auction: Auction?): AfterPayment =
    if (checkoutKind(auction) == CheckoutKind.Digital) AfterPayment.Order else AfterPayment.Tracking

/** Only non-digital products can turn into a deal listing. */
fun offersDeal(auction: Auction): Boolean = !isDigital(auction)

/** Copy for a won lot. */
fun wonNote(auction: Auction): String? =
    if (offersDeal(auction))
        "اگر تا پایان مهلت پرداخت نکنید، حق خرید به آگهی واگذاری تبدیل می‌شود."
    else null

fun cartDeadlineText(auction: Auction, left: String): String =
    if (offersDeal(auction))
        "مهلت خرید: $left. بعد از آن کالا از سبد خارج و به آگهی واگذاری تبدیل می‌شود."
    else
        "مهلت خرید: $left. بعد از آن کالا از سبد خارج می‌شود."

/**
 * A null auction gets the deal-conversion wording, since offersDeal cannot be checked.
 */
fun cartRemoveMessage(auction: Auction?): String =
    if (auction != null && !offersDeal(auction))
        "با حذف، این کالا از سبد خارج می‌شود. ادامه می‌دهید؟"
    else
        "با حذف، این کالا از سبد خارج و به آگهی واگذاری تبدیل می‌شود. ادامه می‌دهید؟"

/**
 * Equality is allowed, matching sellerListingHint: closed 420 plus listing 80 against market 500
 * passes.
 */
fun sellerListingAllowed(closedPrice: Double, listingPrice: Double, marketPrice: Double): Boolean =
    closedPrice + listingPrice <= marketPrice
