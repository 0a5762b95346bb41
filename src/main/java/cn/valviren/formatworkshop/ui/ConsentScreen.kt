/*
 * Shows the first-launch consent page, or one of the two agreements in its place while the user
 * reads it; a single nullable state decides which. System back and the agreement's own back action
 * both return to the consent page. Only the enter button calls onAgree, leaving persistence to the
 * caller.
 */
package cn.valviren.formatworkshop.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.valviren.formatworkshop.R

/**
 * 首次启动的同意页：说明文字，可打开用户协议 / 隐私政策，点「同意并进入」后调用 [onAgree]。
 */
@Composable
fun ConsentScreen(onAgree: () -> Unit) {
    // null：同意页本身；true / false：正在看隐私政策 / 用户协议
    var reading by remember { mutableStateOf<Boolean?>(null) }
    // Copied into a local val so the smart cast to a non-null Boolean holds inside the branch.
    val privacy = reading
    if (privacy != null) {
        // Intercepts system back only while an agreement is open; on the consent page itself, back
        // goes to the default handling.
        BackHandler { reading = null }
        // The agreement view gets safe-drawing insets here, while the consent branch applies them
        // before its scrolling and padding.
        Column(Modifier.safeDrawingPadding()) {
            AgreementScreen(isPrivacy = privacy, onBack = { reading = null })
        }
    } else Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text(stringResource(R.string.consent_title), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.consent_text), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // false opens the user agreement and true opens the privacy policy, matching
            // AgreementScreen's isPrivacy flag.
            TextButton(onClick = { reading = false }, content = ConsentScreenLabels.userAgreement)
            TextButton(onClick = { reading = true }, content = ConsentScreenLabels.privacyPolicy)
        }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = onAgree,
            modifier = Modifier.fillMaxWidth(),
            content = ConsentScreenLabels.enter,
        )
    }
}
