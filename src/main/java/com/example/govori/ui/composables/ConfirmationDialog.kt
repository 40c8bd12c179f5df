/*
 * Builds Material 3 alert dialogs that ask the user to confirm a deletion. ConfirmationDialog
 * shows a title, a message and two buttons, and three wrappers supply fixed Russian texts for
 * cards, categories and sets, quoting the item name in the message. Nothing here holds state: the
 * caller decides when the dialog is composed, and it must remove the dialog itself in both
 * onConfirm and onDismiss.
 */
package com.example.govori.ui.composables

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * onDismiss handles both the cancel button and a dismiss request such as a tap outside or back
 * press, so the caller sees the same callback for both ways of closing.
 */
@Composable
fun ConfirmationDialog(
    title: String,
    message: String,
    confirmButtonText: String = "Удалить",
    cancelButtonText: String = "Отмена",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                modifier = Modifier.testTag("confirmDeleteButton"),
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) {
                // Error colours mark the confirm action as destructive; the "confirmDeleteButton"
                // test tag stays the same whatever label is passed.
                Text(text = confirmButtonText, color = MaterialTheme.colorScheme.onError)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = cancelButtonText)
            }
        },
        title = {
            Text(text = title, style = MaterialTheme.typography.headlineSmall)
        },
        text = {
            Text(text = message, style = MaterialTheme.typography.bodyMedium)
        }
    )
}

// --- Готовые, специализированные диалоги для удобства ---
@Composable
fun DeleteCardConfirmationDialog(
    cardName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The button labels passed here match the defaults, so omitting them would render the same
    // dialog.
    ConfirmationDialog(
        title = "Удалить карточку?",
        message = "Вы уверены, что хотите удалить карточку \"$cardName\"? Это действие нельзя отменить.",
        confirmButtonText = "Удалить",
        cancelButtonText = "Отмена",
        onConfirm = onConfirm,
        onDismiss = onDismiss
    )
}

@Composable
fun DeleteCategoryConfirmationDialog(
    categoryName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The category name is inserted inside quotes; an empty name still renders, just as empty
    // quotes.
    ConfirmationDialog(
        title = "Удалить категорию?",
        message = "Вы уверены, что хотите удалить категорию \"$categoryName\"? Все карточки в этой категории станут без категории.",
        confirmButtonText = "Удалить",
        cancelButtonText = "Отмена",
        onConfirm = onConfirm,
        onDismiss = onDismiss
    )
}

@Composable
fun DeleteSetConfirmationDialog(
    setName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    ConfirmationDialog(
        title = "Удалить набор?",
        message = "Вы уверены, что хотите удалить набор \"$setName\"? Все связи карточек с этим набором будут удалены.",
        confirmButtonText = "Удалить",
        cancelButtonText = "Отмена",
        onConfirm = onConfirm,
        onDismiss = onDismiss
    )
}
