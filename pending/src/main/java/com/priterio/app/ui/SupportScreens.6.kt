package com.priterio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.ProductRequest
import com.priterio.designsystem.component.MzBottomSheet
import com.priterio.designsystem.component.MzButton
import com.priterio.designsystem.component.MzButtonVariant
import com.priterio.designsystem.component.MzTextField
import com.priterio.designsystem.component.MzTextFieldKind
import kotlinx.coroutines.launch

/**
 * Product requests list. Tapping a row opens it for editing; a saved sheet closes and the list
 * reloads.
 */
@Composable
fun ProductRequestsScreen(
    repository: PriterioRepository,
    onSignedOut: () -> Unit,
    onProfile: () -> Unit,
    switch: MzTabSwitchState,
) {
    ResourceScreen(title = "درخواست‌های کالا", repository, onSignedOut, onProfile, switch) { model ->
        val items by model.items.collectAsState()
        val isRefreshing by model.isRefreshing.collectAsState()
        var showSheet by remember { mutableStateOf(false) }
        var selected by remember { mutableStateOf<ProductRequest?>(null) }

    MzResourcePullToRefresh(
            MzRefreshIndicatorType.PriterioBrandLogo,
            isRefreshing,
            { model.reload() },
        ) {
        MzResourceListScaffold(
                modifier = Modifier.fillMaxSize(),
                filterContent = null,
            ) {
                MzListCard(
                    hasMorePages = items.hasMorePages,
                    isPageLoading = items.isPageLoading,
                    onLoadMore = { items.loadMore() },
                    isEmpty = items.items.isEmpty(),
                    emptyMessage = "",
                    emptyIcon = {},
                ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    items.items.forEach { request ->
                        val badge = request.status?.let { requestStatusBadge(it) }
                            ?: (MzBadgeVariant.Neutral to "نامشخص")
                        Row(
                            modifier = Modifier.clickable(
                                MutableInteractionSource(),
                                rememberRipple(),
                                onClick = { selected = request },
                            ),
                        ) {
                            Box(Modifier.weight(1f, true), Alignment.TopStart) {
                                MzStatusBadge(badge.first, Modifier.wrapContentHeight(), null, badge.second)
                            }
                            Box(
                                Modifier.weight(1f, true),
                                Alignment.BottomEnd,
                            ) {
                                MzStatusDateDisplay(request.createdAt, null)
                            }
                        }
                        // Compared by reference, so a row equal in value to the last one still
                        // gets a separator; only the final instance drops it. An empty list never
                        // runs this, so last() is not reached.
                        if (request !== items.items.last()) {
                            ProductRequestWaveSeparator()
                        }
                    }
                }
            }
            }
        }

        if (showSheet) {
            ProductRequestSheet(
                request = null,
                onDismiss = { showSheet = false },
                onSaved = {
                    showSheet = false
                    model.reload()
                },
            )
        }
        // The edit sheet is driven by the selected row, separately from the create sheet above,
        // and closing it clears the selection.
        selected?.let { request ->
            ProductRequestSheet(
                request = request,
                onDismiss = { selected = null },
                onSaved = {
                    selected = null
                    model.reload()
                },
            )
        }
    }
}

/**
 * New/edit product-request sheet: a null [request] creates a new one, otherwise the sheet edits
 * [request], prefilled from it.
 */
@Composable
private fun ProductRequestSheet(
    request: ProductRequest?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val repository = LocalRepository.current
    val scope = rememberCoroutineScope()
    val isEdit = request != null
    val title = if (request == null) "درخواست کالا" else "ویرایش درخواست"
    // Computed once when the sheet enters composition; the field states below are seeded from it
    // and never re-read the request after that.
    val draft = remember { productRequestDraft(request) }
    val titleState = remember { mutableStateOf(draft.title) }
    val description = remember { mutableStateOf(draft.description) }
    val link = remember { mutableStateOf(draft.link) }
    val budget = remember { mutableStateOf(TextFieldValue(draft.budget)) }
    // Newly picked image; [keepsImage] tells whether the request's existing image is kept.
    var attachments by remember { mutableStateOf<String?>(null) }
    // Starts true only if the request being edited already has an image, so an untouched edit
    // keeps it.
    var keepsImage by remember { mutableStateOf(draft.hasImage) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val staging = remember { mutableStateOf(false) }
    val addImage = rememberImagePicker(
        onPicked = { picked ->
            // A null pick means the image is still uploading.
            staging.value = picked == null
            if (picked != null) {
                attachments = picked
                // A new pick replaces any existing image rather than adding to it.
                keepsImage = false
            }
        },
        onError = {
            staging.value = false
            error.value = it
        },
    )

    MzBottomSheet(onDismiss, title) {
            MzTextField(
                value = titleState.value,
                onValueChange = { titleState.value = it.take(120) },
                label = "نام کالا",
            )
            Spacer(modifier = Modifier.height(10.dp))
            MzTextField(
                value = description.value,
                onValueChange = { description.value = it.take(2000) },
                label = "توضیحات (اختیاری)",
                kind = MzTextFieldKind.Area,
            )
            Spacer(modifier = Modifier.height(10.dp))
            MzTextField(
                value = link.value,
                onValueChange = { link.value = it.take(500) },
                label = "لینک کالا (اختیاری)",
                keyboardType = KeyboardType.Uri,
            )
            Spacer(modifier = Modifier.height(10.dp))
            MzMoneyField(
                value = budget.value,
                onValueChange = { budget.value = it },
                label = "بودجه تقریبی (اختیاری)",
            )
            // True for either a newly picked image or a kept existing one; removing clears both.
            val hasAttachment = attachments != null || keepsImage
            AttachmentRow(
                hasAttachment = hasAttachment,
                staging = staging.value,
                onAdd = addImage,
                onRemove = {
                    attachments = null
                    keepsImage = false
                },
            )
            error.value?.let { ErrorText(it) }
            Spacer(modifier = Modifier.height(12.dp))
            Primary(
                text = if (isEdit) "ذخیره تغییرات" else "ثبت درخواست",
                enabled = titleState.value.trim().length >= 2 && !saving.value && !staging.value,
                onClick = {
                    saving.value = true
                    scope.launch {
                        try {
                            // Only updates send keepsImage, so the server can tell "keep the old
                            // image" apart from "remove it" when attachments is null.
                            if (request != null) {
                                repository.updateProductRequest(
                                    request.id, titleState.value.trim(), description.value.trim(),
                                    link.value.trim(), attachments, keepsImage,
                                    budgetEstimateFromDigits(budget.value.text),
                                )
                            } else {
                                repository.createProductRequest(
                                    titleState.value.trim(), description.value.trim(),
                                    link.value.trim(), attachments,
                                    budgetEstimateFromDigits(budget.value.text),
                                )
                            }
                            // Reached only on success; the caller closes the sheet and reloads the
                            // list.
                            onSaved()
                        } catch (t: Throwable) {
                            // On failure the sheet stays open with the entered values, so the user
                            // can retry.
                            error.value = t.persianMessage()
                        } finally {
                            // Runs on success and on failure, so the button re-enables after an
                            // error.
                            saving.value = false
                        }
                    }
                },
            )
            MzButton(
                text = "انصراف",
                onClick = onDismiss,
                variant = MzButtonVariant.Ghost,
                modifier = Modifier.padding(top = 8.dp),
            )
    }
}
