/*
 * Shows the membership detail page: a status card when MemberStore reports VIP, otherwise a
 * purchase card for one permanent product with its price, a buy button and, if enabled, a manual
 * activation dialog. The price is fetched through Platform.payment.queryProducts into a local
 * PriceState. It loads once on first composition and again whenever NetworkMonitor reports the
 * device online while that state is Failed. Buying and activating each set a busy flag that
 * disables their controls until the callback clears it. The screen only reads membership from
 * MemberStore.state and never writes it.
 */
package cn.valviren.formatworkshop.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.valviren.formatworkshop.R
import cn.valviren.formatworkshop.member.MemberStore
import cn.valviren.formatworkshop.payment.ProductIds
import cn.valviren.formatworkshop.payment.ProductResult
import cn.valviren.formatworkshop.payment.PurchaseResult
import cn.valviren.formatworkshop.platform.NetworkMonitor
import cn.valviren.formatworkshop.platform.Platform

/** 会员详情：会员状态卡片或永久会员购买卡片 + 功能卡片 + 两个权益卡片 + 说明。 */
@Composable
fun MemberScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // collectAsState recomposes the screen on each MemberStore emission, and isVip picks which top
    // card is drawn.
    val member by MemberStore.state.collectAsState()
    // Kept as a plain MutableState rather than a delegate, so the loadPrices closure and the
    // network collector both read and write the same live value. It starts as Loading and
    // afterwards only moves between Loaded and Failed, because loadPrices never resets it to
    // Loading.
    val priceState = remember { mutableStateOf<PriceState>(PriceState.Loading) }
    // Stays true from the tap until buyProduct calls back, which keeps the button disabled so a
    // second purchase cannot start while one is pending.
    val buying = remember { mutableStateOf(false) }
    // Dialog state lives at screen level, so a typed order number is still there when the dialog
    // is reopened.
    var showActivate by remember { mutableStateOf(false) }
    var orderNo by remember { mutableStateOf("") }
    var activating by remember { mutableStateOf(false) }

    // A Success whose list lacks LOCAL_PERMANENT_VIP also ends as Failed. For example, products
    // [otherId] gives firstOrNull null, and the elvis branch yields Failed. The price string is
    // shown exactly as the payment layer returns it.
    fun loadPrices() {
        Platform.payment.queryProducts { result ->
            priceState.value = when (result) {
                is ProductResult.Success ->
                    result.products.firstOrNull { it.productId == ProductIds.LOCAL_PERMANENT_VIP }
                        ?.let { PriceState.Loaded(it.price) } ?: PriceState.Failed
                is ProductResult.Error -> PriceState.Failed
            }
        }
    }

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { loadPrices() }
    // 网络恢复时，若价格加载失败则重新查询。
    LaunchedEffect(Unit) {
        // The collection lasts as long as the screen is composed. An online emission only triggers
        // a query while the state is Failed, so emissions during Loading or Loaded cause no extra
        // request.
        NetworkMonitor.flow(context).collect { online ->
            if (online && priceState.value is PriceState.Failed) loadPrices()
        }
    }

    PageScaffold(stringResource(R.string.member_detail_title), onBack) {
        if (member.isVip) {
            // 已是会员：展示会员状态。
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.member_status_permanent), style = MaterialTheme.typography.titleMedium)
                }
            }
        } else {
            // 永久会员：单次购买。
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.member_product_name), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.member_product_desc), style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        stringResource(R.string.member_product_id, ProductIds.LOCAL_PERMANENT_VIP),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Binding the value to s lets the Loaded branch smart-cast and read price.
                    when (val s = priceState.value) {
                        PriceState.Loading -> Text(
                            stringResource(R.string.member_price_pending),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        is PriceState.Loaded -> Text(s.price, style = MaterialTheme.typography.titleLarge)
                        PriceState.Failed -> Text(
                            stringResource(R.string.member_price_failed),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = {
                            buying.value = true
                            Platform.payment.buyProduct(ProductIds.LOCAL_PERMANENT_VIP) { result ->
                                buying.value = false
                                // Only Error gives feedback here. Any other result just clears the
                                // busy flag, and the VIP card appears only if MemberStore.state
                                // later reports isVip.
                                if (result is PurchaseResult.Error) {
                                    Toast.makeText(context, R.string.member_not_ready, Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                        enabled = !buying.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.vip_purchase)) }
                    // 启用激活时显示手动激活入口。
                    if (Platform.licenseActivator.activationEnabled) {
                        Spacer(Modifier.height(8.dp))
                        // activationEnabled is read on each composition, and the entry exists only
                        // on the non-VIP card, so the dialog cannot be opened once the user is
                        // VIP.
                        OutlinedButton(
                            onClick = { showActivate = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.member_activate_button)) }
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // 功能说明。
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(R.string.member_feature_title), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.member_feature_permanent), style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(Modifier.height(12.dp))

        // 两个权益卡片。
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Equal weights split the row width evenly between the two cards, with the 12dp
            // spacing between them. Alignment.Top keeps a shorter card from being centred beside a
            // taller one.
            Card(Modifier.weight(1f)) {
                Column(Modifier.padding(12.dp)) {
                    Text(stringResource(R.string.vip_f1_title), style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(4.dp))
                    Text(stringResource(R.string.vip_f1_desc), style = MaterialTheme.typography.bodySmall)
                }
            }
            Card(Modifier.weight(1f)) {
                Column(Modifier.padding(12.dp)) {
                    Text(stringResource(R.string.vip_f2_title), style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(4.dp))
                    Text(stringResource(R.string.vip_f2_desc), style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        HorizontalDivider()
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.vip_note_all),
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // Drawn outside PageScaffold, so the dialog overlays the whole page whenever showActivate is
    // true.
    if (showActivate) {
        // A back press or outside tap is ignored while activation is in flight, so the dialog
        // waits for the callback. The cancel button is not gated this way.
        AlertDialog(
            onDismissRequest = { if (!activating) showActivate = false },
            title = { Text(stringResource(R.string.member_activate_title)) },
            text = {
                Column {
                    Text(
                        stringResource(R.string.member_activate_guide),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Input is disabled while activating, so the number sent cannot change under
                    // the pending request.
                    OutlinedTextField(
                        value = orderNo,
                        onValueChange = { orderNo = it },
                        label = { Text(stringResource(R.string.member_activate_input_hint)) },
                        enabled = !activating,
                        singleLine = true,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showActivate = false }) { Text(stringResource(R.string.action_cancel)) }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        activating = true
                        Platform.licenseActivator.activate(context, orderNo.trim()) { _, msg ->
                            activating = false
                            // The dialog closes whatever the outcome, since the callback ignores
                            // its first argument, and orderNo is left as typed. The message comes
                            // from the activator, so success and failure text both come from
                            // there.
                            showActivate = false
                            // LENGTH_LONG gives the activator's message more time on screen than
                            // the short purchase-error toast.
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                        }
                    },
                    enabled = orderNo.isNotBlank() && !activating,
                ) { Text(stringResource(R.string.member_activate_submit)) }
            },
        )
    }
}
