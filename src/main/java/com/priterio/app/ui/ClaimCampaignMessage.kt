/*
 * Claims a campaign reward by id and returns a fixed confirmation message.
 */
package com.priterio.app.ui

import com.priterio.app.data.PriterioRepository

suspend fun claimCampaignMessage(
    repository: PriterioRepository,
    id: String
): String {
    repository.claimCampaign(id)
    return "جایزه ثبت شد"
}
