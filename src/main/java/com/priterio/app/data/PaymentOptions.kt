package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * 支付可用性信息:可用网关、默认网关以及卡转账信息。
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
