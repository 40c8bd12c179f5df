/*
 * Shows the inline card communicator for a conversation and turns each card pick into draft
 * changes. A pick adds the card to the draft at once, then looks up a history phrase in a
 * coroutine. The pick sequence number lets only the latest lookup update the draft and generated
 * text.
 */
package com.example.govori.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.DialogueDraft
import com.example.govori.messenger.applyDialogueInlinePick
import com.example.govori.messenger.withFocusedCard
import com.example.govori.ui.screens.DialogueInlineCommunicator
import com.example.govori.viewmodel.MainViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ConversationRouteInlineCommunicator(
    communicatorCategories: List<CategoryEntity>,
    communicatorCards: List<Card>,
    draftState: MutableState<DialogueDraft>,
    sender: String?,
    mainViewModel: MainViewModel,
    conversationId: Int,
    inlinePickSequence: MutableIntState,
    inlineScope: CoroutineScope,
    inlineGeneratedText: MutableState<String>,
    inlineCategoryId: MutableState<Int?>
) {
    // The key joins the card id with the focused-card count before this pick, so picking the same
    // card twice gives distinct keys. textAnchor is text length plus that count: 5 characters and
    // 2 focused cards give 7.
    DialogueInlineCommunicator(
        categories = communicatorCategories,
        cards = communicatorCards,
        onPickCard = { card ->
            val updatedDraft = draftState.value.withFocusedCard(
                DialogueCard(
                    cardId = card.id,
                    name = card.name,
                    image = card.thumbPath ?: card.imagePath,
                    key = "inline-${card.id}-${draftState.value.focusedCards.size}",
                    textAnchor = draftState.value.text.length + draftState.value.focusedCards.size
                )
            )
            draftState.value = updatedDraft
            if (sender != null) {
                // Typing is reported only when a sender is known; the draft update above happens
                // either way.
                mainViewModel.pingConversationTyping(sender, conversationId)
            }
            inlinePickSequence.intValue += 1
            val pickAttempt = inlinePickSequence.intValue
            inlineScope.launch {
                // The lookup reads updatedDraft, not draftState, so it uses the cards and question
                // as of this pick.
                val historyPhrase = mainViewModel.findDialogueHistoryPhrase(
                    updatedDraft.focusedCards,
                    updatedDraft.question
                )
                // A newer pick has started meanwhile; drop this stale result.
                if (pickAttempt != inlinePickSequence.intValue) return@launch
                // The phrase is applied to the current draft, which may have changed during the
                // lookup, and keyPrefix carries this pick's number.
                val picked = applyDialogueInlinePick(
                    draft = draftState.value,
                    generatedText = inlineGeneratedText.value,
                    phrase = historyPhrase,
                    keyPrefix = "inline-$pickAttempt"
                )
                // Draft and generated text are both set from the same result.
                draftState.value = picked.draft
                inlineGeneratedText.value = picked.generatedText
            }
        },
        selectedCategoryId = inlineCategoryId.value,
        onOpenCategoryChange = { categoryId -> inlineCategoryId.value = categoryId }
    )
}
