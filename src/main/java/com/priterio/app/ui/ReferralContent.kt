/*
 * Shows a referral invite as a centered QR code, code and link, then a row of copy and share
 * buttons. The caller owns the copied flag: the copy action sets it to true, which relabels the
 * copy button, and nothing here sets it back to false.
 */
package com.priterio.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priterio.app.data.ReferralSummary
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.component.MzButton
import com.priterio.designsystem.component.MzButtonVariant

/** Invite QR code, code and link, followed by copy and share actions. */
@Composable
internal fun ReferralContent(summary: ReferralSummary, context: Context, copied: MutableState<Boolean>) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The QR code is built from the invite link rather than the code, matching what the copy
        // and share actions hand out.
        QrCode(summary.inviteLink, Modifier.size(180.dp))
        Spacer(Modifier.height(8.dp))
        Text("کد دعوت شما", color = LocalPriterioColors.current.muted)
        Text(summary.inviteCode, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text(summary.inviteLink, color = LocalPriterioColors.current.faint, fontSize = 12.sp)
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Remembered per context and summary so the lambda stays the same instance across the
        // recompositions caused by the copied flag flipping.
        val onCopy = remember(context, summary) {
            { copyText(context, summary.inviteLink); copied.value = true }
        }
        // Both buttons use weight 1f, so they split the row's width equally whatever their label
        // lengths.
        MzButton(
            if (copied.value) "کپی شد" else "کپی لینک",
            onClick = onCopy,
            variant = MzButtonVariant.Ghost,
            modifier = Modifier.weight(1f),
        )
        // Wrapping the send intent in a chooser makes the system show the app picker every time
        // instead of reusing a default target.
        val onShare = remember(summary, context) {
            {
                context.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "با این لینک در مزایدو ثبت‌نام کن:\n${summary.inviteLink}")
                        },
                        "دعوت از دوستان",
                    ),
                )
            }
        }
        MzButton("اشتراک‌گذاری", onClick = onShare, modifier = Modifier.weight(1f))
    }
}
