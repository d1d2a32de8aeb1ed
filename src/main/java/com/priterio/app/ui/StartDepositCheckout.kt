package com.priterio.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.priterio.app.data.PriterioRepository

suspend fun startDepositCheckout(
    repository: PriterioRepository,
    value: Double,
    context: Context,
    gateway: MutableState<String>,
    pendingId: MutableState<String>,
): String {
    // A blank selection is sent as null rather than as an empty gateway name.
    val chosen = gateway.value.ifBlank { null }
    val result = repository.checkoutDeposit(value, chosen)
    // Without a non-blank URL nothing opens, pendingId keeps its old value and the call fails.
    result.gatewayUrl?.takeIf { it.isNotBlank() }?.let { url ->
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        // Remember the payment that is now waiting on the gateway.
        pendingId.value = result.paymentId
    } ?: error("درگاه پرداخت باز نشد")
    return "درگاه باز شد"
}
