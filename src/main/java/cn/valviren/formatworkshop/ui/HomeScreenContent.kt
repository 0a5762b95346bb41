/*
 * Builds the body of the home screen's selection card. It lists each picked file with the output
 * format chosen for its category, and lets the user remove a file by writing a filtered list back
 * into the shared picked state. A banner for users who are not VIP sits at the bottom of the card.
 * It opens the membership flow on click and shows HomeScreenLimitGuide, which reads the same
 * limitHint state. All inputs are Compose state holders, so edits made elsewhere recompose this
 * card without any extra wiring.
 */
package cn.valviren.formatworkshop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.valviren.formatworkshop.R
import cn.valviren.formatworkshop.convert.MediaCategory
import cn.valviren.formatworkshop.convert.OutputFormat
import cn.valviren.formatworkshop.member.MemberState

/**
 * Receives the state holders from its caller and keeps no state of its own; the only thing it
 * changes is picked.
 */
internal class HomeScreenContent(
    private val onOpenMember: () -> Unit,
    private val picked: MutableState<List<PickedFile>>,
    private val formats: SnapshotStateMap<MediaCategory, OutputFormat>,
    private val member: State<MemberState>,
    private val limitHint: MutableState<Int>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty list shows a placeholder instead of rows. The banner below is decided
            // separately, so it can still appear with nothing picked.
            if (picked.value.isEmpty()) {
                Text(
                    text = stringResource(R.string.home_selected_empty),
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                picked.value.forEach { file ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the name all leftover width, keeping the format label
                        // and the remove button at the row's end. Long names are cut to one
                        // ellipsized line.
                        Text(
                            text = file.name,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // A category with no entry in formats shows "→ -". Because formats is a
                        // snapshot map, picking a format elsewhere updates this label.
                        Text(
                            text = "→ ${formats[file.category]?.name ?: "-"}",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Spacer(Modifier.width(4.dp))
                        // The click lambda is remembered per file and reads picked.value only when
                        // clicked. Each removal therefore filters the current list rather than the
                        // list as it was when the row was built.
                        TextButton(
                            onClick = remember(file) {
                                {
                                    // Matching is by uri, so every entry sharing this file's uri
                                    // is removed together.
                                    picked.value = picked.value.filterNot { it.uri == file.uri }
                                }
                            },
                            content = { Text("移除") },
                        )
                    }
                }
            }
            // Shown only when the member is not VIP and limitHint is positive; a limitHint of 0 or
            // below hides the banner entirely.
            if (!member.value.isVip && limitHint.value > 0) {
                Spacer(Modifier.height(4.dp))
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onOpenMember),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    content = HomeScreenLimitGuide(limitHint),
                )
            }
        }
    }
}
