package com.priterio.app.ui

/** Côté depuis lequel on voit la fin d'une enchère. */
internal enum class AuctionEndRole { Winner, Loser, Viewer }
