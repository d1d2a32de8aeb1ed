/*
 * Wraps the Compose Dialog and the Material 3 ModalBottomSheet in one shared shell. Both use the
 * theme's surface colour and the card corner radius from LocalPriterioMetrics. MzDialog is the
 * base container, and the confirm and message variants fill it with a title, a muted message and
 * MzButton rows. Each passes its onDismiss through, so an outside tap, a back press and the
 * dismiss button all reach one callback. None of these functions takes a visibility flag, so the
 * caller shows one by calling it and hides it by no longer calling it.
 */
package com.priterio.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.LocalPriterioMetrics

/**
 * مربع گفت‌وگو (dialog) و شیتِ پایینی (bottom sheet).
 *
 * گفت‌وگو: [MzDialog] ظرف پایه، [MzConfirmDialog] برای تأیید/انصراف، و
 * [MzMessageDialog] برای پیام خبری. شیت پایینی: [MzBottomSheet] (با عنوان اختیاری).
 */

/** ظرف استاندارد گفت‌وگو؛ محتوا را عمودی می‌چیند. */
@Composable
fun MzDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val metrics = LocalPriterioMetrics.current
    Dialog(onDismissRequest = onDismiss) {
        // Modifier order matters here: clip comes before background so the surface colour is cut
        // to the rounded card, and padding comes last so the 20dp inset sits inside the coloured
        // area.
        androidx.compose.foundation.layout.Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(metrics.radiusCard))
                .background(MaterialTheme.colorScheme.surface)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Content runs in ColumnScope, which lets callers use per-child alignment such as
            // align(CenterHorizontally) in MzMessageDialog.
            content()
        }
    }
}

/**
 * گفت‌وگوی تأیید/انصراف. دکمهٔ تأیید با [confirmText]؛ اگر [destructive] باشد با
 * گونهٔ GhostBrand، وگرنه Primary.
 */
@Composable
fun MzConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissText: String = "انصراف",
    destructive: Boolean = false,
) {
    // The dialog tag and the separate confirm-button tag let UI tests find both the dialog and its
    // confirm action.
    MzDialog(onDismiss = onDismiss, modifier = Modifier.testTag("mz-confirm-dialog")) {
        Text(text = title, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(8.dp))
        Text(text = message, color = LocalPriterioColors.current.muted, fontSize = 14.sp)
        Spacer(Modifier.height(20.dp))
        // Both buttons get weight(1f) with fullWidth false, so they split the row evenly: in a
        // 300dp row with 10dp spacing, each button is 145dp wide.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The dismiss button calls the same onDismiss as tapping outside, so callers handle
            // only one close path.
            MzButton(
                text = dismissText,
                variant = MzButtonVariant.Ghost,
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                fullWidth = false,
            )
            // Only the variant changes when destructive is true; the callback and the tag stay the
            // same.
            MzButton(
                text = confirmText,
                variant = if (destructive) MzButtonVariant.GhostBrand else MzButtonVariant.Primary,
                onClick = onConfirm,
                modifier = Modifier.weight(1f).testTag("mz-confirm"),
                fullWidth = false,
            )
        }
    }
}

/**
 * گفت‌وگوی پیام خبری با نماد اختیاری [icon] و دکمهٔ عمل اختیاری
 * ([action]: برچسب و رویداد)؛ دکمهٔ [buttonText] همیشه [onDismiss] را صدا می‌زند.
 */
@Composable
fun MzMessageDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    buttonText: String = "متوجه شدم",
    icon: String? = null,
    action: Pair<String, () -> Unit>? = null,
) {
    MzDialog(onDismiss = onDismiss) {
        // Without an icon, the whole badge and its spacer are skipped, so the title sits directly
        // at the top.
        if (icon != null) {
            // A 28dp corner radius on a 56dp box turns the clip into a full circle behind the icon
            // text.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(56.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .background(LocalPriterioColors.current.soft),
                contentAlignment = Alignment.Center,
            ) { Text(text = icon, fontSize = 26.sp) }
            Spacer(Modifier.height(12.dp))
        }
        // The column aligns children to Start, so fillMaxWidth is needed for TextAlign.Center to
        // actually centre the title.
        Text(
            text = title,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = message,
            color = LocalPriterioColors.current.muted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(20.dp))
        // With an action, the action button keeps the default variant and buttonText drops to
        // Ghost below it. Pressing the action button calls only its own callback and does not
        // dismiss the dialog unless that callback does.
        if (action != null) {
            MzButton(text = action.first, onClick = action.second)
            Spacer(Modifier.height(8.dp))
            MzButton(buttonText, variant = MzButtonVariant.Ghost, onClick = onDismiss)
        } else {
            MzButton(buttonText, onClick = onDismiss)
        }
    }
}

/**
 * شیت پایینی با عنوان اختیاری و پوستهٔ همسانِ دیالوگ.
 */
@Composable
fun MzBottomSheet(
    onDismiss: () -> Unit,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val metrics = LocalPriterioMetrics.current
    // skipPartiallyExpanded opens the sheet straight to its full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = metrics.radiusCard, topEnd = metrics.radiusCard),
        containerColor = MaterialTheme.colorScheme.surface,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // The bottom padding and navigationBarsPadding keep the last content above the system
        // navigation bar.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = metrics.pad)
                .padding(bottom = 20.dp)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.Start,
        ) {
            // A null title drops both the heading and its spacer, so content starts right under
            // the drag handle.
            if (title != null) {
                Text(text = title, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(12.dp))
            }
            content()
        }
    }
}
