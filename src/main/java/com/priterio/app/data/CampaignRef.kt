package com.priterio.app.data

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────
// CAMPAIGN
// ─────────────────────────────────────────────────────────────

@Serializable
data class CampaignRef(
    val id:    String = "",
    val title: String = "",
)
