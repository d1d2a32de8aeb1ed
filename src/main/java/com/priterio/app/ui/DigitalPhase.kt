package com.priterio.app.ui

/**
 * The order-detail treatment for one digital line. [Refunded] and [Rejected]
 * both arrive as status [DigitalStatus.Resolved]; the resolution disambiguates.
 */
enum class DigitalPhase { Waiting, Ready, Disputed, Rejected, Refunded, Resolved }
