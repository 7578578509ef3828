package com.miviren.synapse.ui.screens

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miviren.synapse.ui.SynapseViewModel
import com.miviren.synapse.ui.theme.NeonRed
import com.miviren.synapse.ui.theme.ObsidianVoid
import com.miviren.synapse.ui.theme.TextPrimary
import com.miviren.synapse.ui.theme.TextSecondary
import com.miviren.synapse.ui.theme.TextTertiary

/**
 * Conversations in the order the view model lists them (pinned first); opening or starting one
 * hands back to the console through onReuseCommand.
 */
@Composable
fun HistoryScreen(viewModel: SynapseViewModel, onReuseCommand: () -> Unit) {
    val conversations by viewModel.conversations.collectAsState()
    val currentId by viewModel.currentConversationId.collectAsState()
    val primary = MaterialTheme.colorScheme.primary

    LazyColumn(
        Modifier.fillMaxSize().background(ObsidianVoid).testTag("screen_history"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("Conversations", Modifier.weight(1f))
                FilledTonalButton(
                    onClick = { viewModel.startNewConversation(); onReuseCommand() },
                    modifier = Modifier.testTag("new_conversation")
                ) {
                    Icon(Icons.Default.Add, contentDescription = null)
                    Text("New")
                }
            }
        }
        if (conversations.isEmpty()) item { Text("No conversations yet.", color = TextTertiary) }
        items(conversations, key = { it.id }) { conversation ->
            GlassCard(
                highlighted = conversation.id == currentId,
                onClick = { viewModel.selectConversation(conversation.id); onReuseCommand() }
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(conversation.title, color = TextPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(conversation.lastMessage, color = TextSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(DateUtils.getRelativeTimeSpanString(conversation.updatedAt).toString(), color = TextTertiary, fontSize = 11.sp)
                    }
                    IconButton(onClick = { viewModel.togglePinConversation(conversation) }) {
                        Icon(
                            if (conversation.isPinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                            contentDescription = if (conversation.isPinned) "Unpin" else "Pin",
                            tint = if (conversation.isPinned) primary else TextTertiary
                        )
                    }
                    IconButton(onClick = { viewModel.deleteConversation(conversation.id) }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete", tint = NeonRed.copy(alpha = 0.8f))
                    }
                }
            }
        }
    }
}
