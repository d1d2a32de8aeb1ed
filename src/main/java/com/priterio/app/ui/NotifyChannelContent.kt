/*
 * Renders a notification-channel picker for a profile: a short note, then one tappable row per
 * channel key with a radio-style dot, then the model's current error and message. A tap on a row
 * calls setNotifyChannel with that row's key through model.act. Which row shows the dot is read
 * only from the user passed in, so the selection changes once that profile carries the new
 * channel.
 */
package com.priterio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.priterio.app.data.Profile

@Composable
fun NotifyChannelContent(model: ResourceViewModel<Profile>, user: Profile?) {
    Muted("پیام‌های مزایده، برد و واریز از این راه برای شما فرستاده می‌شود. کد ورود همیشه ارسال می‌شود.")
    Spacer(Modifier.height(8.dp))
    // Pairs are stored key to shown label; only the key goes to setNotifyChannel.
    listOf("sms" to "پیامک", "email" to "ایمیل", "inApp" to "فقط داخل اپ").forEach { (channel, label) ->
        val selected = user?.notifyChannel == channel
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !selected && user != null) { model.act { it.setNotifyChannel(channel); "روش دریافت پیام ذخیره شد" } }
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Radio-style indicator: outlined circle, filled dot when selected
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .border(2.dp, if (selected) MaterialTheme.colorScheme.primary else line, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The 10dp fill sits centered in the 20dp ring, leaving a 5dp gap around it with
                // the 2dp border inside that gap.
                if (selected) Box(Modifier.size(10.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary))
            }
            Text("  $label", fontWeight = FontWeight.Bold)
        }
    }
    // Error and message are checked separately, so both can show at once, error first.
    model.state.error?.let { ErrorText(it) }
    model.state.message?.let { StatusChip(it) }
}
