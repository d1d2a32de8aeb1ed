package com.priterio.app.ui

/** Côté depuis lequel on voit la fin d'une enchère. */
private enum class AuctionEndRole { Winner, Loser, Viewer }
