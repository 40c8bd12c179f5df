/*
 * Lays out one entry of the conversation list as a horizontal row: an avatar chosen from three
 * cases, a text column that takes the remaining width, and for groups a strip of overlapping
 * participant avatars at the end. The title and the direct pair are worked out from the viewer's
 * profile, so the same conversation can read differently for each viewer. Clicks are attached only
 * when a handler is given.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.govori.messenger.ConversationRow
import com.example.govori.messenger.formatMessageTime
import com.example.govori.ui.composables.UserAvatar

/**
 * Size of the main avatar slot; the two-person case fits both faces inside a box of this size.
 */
private const val ROW_AVATAR_DP = 48
/**
 * Size of the small overlapping avatars, used both in the pair's corner and in the group strip.
 */
private const val CORNER_AVATAR_DP = 24

/**
 * One conversation of the messenger list: avatar (the group roster or the direct pair where
 * known), title, last message, time and unread count. A null [onClick] leaves the row inert.
 */
@Composable
internal fun ConversationListRow(
    row: ConversationRow,
    viewerProfileId: Int?,
    onClick: (() -> Unit)?,
) {
    // Both depend on the viewer, so a null viewer can give a different title and pair than a
    // signed-in one.
    val title = row.displayTitleFor(viewerProfileId)
    val roster = row.roster
    val pair = row.directPairFor(viewerProfileId)
    // The clickable modifier is added after the clip and before the padding, so the rounded shape
    // bounds the touch feedback and the padded area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 8.dp, vertical = 10.dp)
            .testTag("conversationRow_${row.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cases are checked in order: a group roster wins, then a pair of exactly two, and
        // otherwise the title and the row's own avatar address are used.
        when {
            roster != null -> UserAvatar(roster.user.name, roster.user.photoUrl, ROW_AVATAR_DP)
            // The pair lists the user first; the partner's avatar overlaps the corner.
            pair.size == 2 -> Box(modifier = Modifier.size(ROW_AVATAR_DP.dp)) {
                // A 36 dp avatar at the top-left and a 24 dp one at the bottom-right of the 48 dp
                // box overlap by 12 dp in each direction.
                UserAvatar(pair[0].name, pair[0].photoUrl, 36, Modifier.align(Alignment.TopStart))
                UserAvatar(pair[1].name, pair[1].photoUrl, CORNER_AVATAR_DP, Modifier.align(Alignment.BottomEnd))
            }
            else -> UserAvatar(title, row.avatarUrl, ROW_AVATAR_DP)
        }
        // The weight lets the text column take all width left over after the avatar and the group
        // strip, so long titles shrink instead of pushing the strip out of the row.
        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The time is shown only when the conversation has a last message.
                row.lastMessageAt?.let { at ->
                    Text(
                        formatMessageTime(at),
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The preview takes the free width and is cut to one line, so the unread badge stays
            // visible at the end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    row.lastMessagePreview,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A zero count draws no badge at all.
                if (row.unreadCount > 0) {
                    Text(
                        row.unreadCount.toString(),
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary)
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                            .testTag("conversationUnread_${row.id}"),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                }
            }
        }
        // The rest of a group: up to four named participants, overlapping to the right.
        if (roster != null) {
            // Negative spacing pulls each avatar 8 dp over the previous one.
            Row(
                modifier = Modifier.padding(start = 8.dp),
                horizontalArrangement = Arrangement.spacedBy((-8).dp),
            ) {
                roster.corners.forEach { corner ->
                    UserAvatar(corner.name, corner.photoUrl, CORNER_AVATAR_DP)
                }
            }
        }
    }
}
