package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.RevealedDigital
import kotlinx.coroutines.CoroutineScope

class RevealDigitalContentAction(
    val scope: CoroutineScope,
    val isLoading: MutableState<Boolean>,
    val errorMessage: MutableState<String?>,
    val repository: PriterioRepository,
    val orderId: String,
    val revealed: MutableState<RevealedDigital?>,
) : () -> Unit {
    /**
     * The reveal button's tap: calls [revealDigitalContent] with these values.
     */
    override fun invoke() = revealDigitalContent(scope,isLoading,errorMessage,repository,orderId,revealed)
}
