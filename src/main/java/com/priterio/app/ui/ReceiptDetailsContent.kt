/*
 * Renders one wallet receipt as a centered header (tinted round badge, kind label, signed amount
 * with its unit) followed by label-value rows. The caller supplies `credit` rather than it being
 * read from the receipt, and it sets the colors, the sign, the type row and the counterparty
 * label.
 */
package com.priterio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.priterio.app.data.LedgerReceipt

/** Receipt details: signed round badge, kind and signed amount,
 *  then the receipt rows (date, type, auction, withdrawal, counterparty, refund reason, id). */
@Composable
internal fun ReceiptDetailsContent(receipt: LedgerReceipt, credit: Boolean) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(56.dp).clip(CircleShape)
                .background(if (credit) SuccessBg else WarnBg),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (credit) "+" else "−",
                color = if (credit) SuccessInk else WarnInk,
                fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
            )
        }
        Text(kindLabel(receipt.kind), Modifier.padding(top = 8.dp), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        // Only the asset "coin" gets the coin unit; any other asset value falls back to toman.
        // Debits use the theme error color here, not WarnInk.
        Text(
            (if (credit) "+" else "−") + moneyNumber(receipt.amount) + " " +
                if (receipt.asset == "coin") "سکه" else "تومان",
            color = if (credit) SuccessInk else MaterialTheme.colorScheme.error,
            fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
        )
    }
    // The spacer and the rows below sit outside the Column, so they are laid out by whichever
    // parent calls this composable.
    Spacer(Modifier.height(8.dp))
    Kv("تاریخ", "${shortDate(receipt.createdAt)} • ${clockTime(receipt.createdAt)}")
    Kv("نوع", if (credit) "واریز به کیف پول" else "برداشت از کیف پول")
    receipt.auction?.let {
        Kv("مزایده", it.title)
        // displayNumber goes through faDigits, for example 42 becomes "۴۲".
        Kv("شماره مزایده", faDigits(it.displayNumber.toString()))
    }
    receipt.withdrawal?.let {
        Kv("بانک مقصد", it.bankName)
        Kv("کارت", faDigits(it.cardNumber))
        // A blank tracking code hides the row.
        if (it.trackingCode.isNotBlank()) Kv("کد پیگیری", faDigits(it.trackingCode))
    }
    receipt.counterparty?.let {
        Kv(if (credit) "فرستنده" else "گیرنده", it.name)
        Kv("آدرس کیف پول", it.address)
    }
    // A null reason and a blank reason both skip the row.
    receipt.refundReason?.takeIf { it.isNotBlank() }?.let { Kv("دلیل بازگشت", it) }
    // take(8) shows an id shorter than eight characters whole instead of failing.
    Kv("شناسه", receipt.id.take(8))
}
