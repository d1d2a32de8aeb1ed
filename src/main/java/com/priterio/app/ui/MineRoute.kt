package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.priterio.app.data.Auction

/**
 * Separador "Minhas". Wrapper fino: a UI real é [MineScreen]. Toque num
 * leilão abre a página do leilão; um id "d_" é um anúncio (deal) e abre a página do deal.
 */
class MineRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // The leading true is passed positionally; tapping an auction pushes "auction/<id>" above
        // this tab, and a deal (id starting "d_") pushes "deal/<id>".
        MineScreen(
            true,
            onOpenAuction = { auction: Auction ->
                if (auction.id.startsWith("d_")) nav.navigate("deal/${auction.id}") else nav.navigate("auction/${auction.id}")
            },
        )
    }
}
