package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * Payment availability: the available gateways, the default gateway and the card-transfer details.
 */
@Serializable
data class PaymentOptions(
    val gateways: List<PaymentGatewayOption> = emptyList(),
    val defaultGateway: String? = null,
    val hasOnlinePayment: Boolean = false,
    val cardTransfer: CardTransferInfo = CardTransferInfo(),
    val hasCardTransfer: Boolean = false,
    val hasAnyPaymentMethod: Boolean = false
)
