package com.priterio.app.ui

/** Étape d'une enchère: à venir, en cours, terminée. */
enum class AuctionPhase { Upcoming, Live, Finished }
