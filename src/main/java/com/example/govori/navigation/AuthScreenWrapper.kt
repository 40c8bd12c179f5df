/*
 * Shows one screen that switches between sign-in and registration and submits the typed
 * credentials through the view model's lifecycle scope. The submit lambda clears the old error,
 * sets loading, and launches either registerAccount or signInAndAdopt. Those helpers receive the
 * authSucceeded, errorMessage and isLoading state holders, so their outcome reaches the UI through
 * those objects. A LaunchedEffect keyed on authSucceeded pops the back stack once it turns true.
 * The same registerMode flag picks the labels, the extra register-only fields and which helper
 * runs.
 */
package com.example.govori.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.ui.screens.LegalWebLinks
import com.example.govori.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * Вход или регистрация. После успеха возвращаемся на предыдущий экран; вход ещё и принимает
 * серверную группу аккаунта ([signInAndAdopt]).
 */
@Composable
fun AuthScreenWrapper(
    navController: NavHostController,
    mainViewModel: MainViewModel,
    isRegister: Boolean,
) {
    val context = LocalContext.current
    // rememberSaveable applies isRegister only when the state is first created, so after
    // recreation the user's toggled mode is kept rather than reset from the argument.
    var registerMode by rememberSaveable { mutableStateOf(isRegister) }
    var email by rememberSaveable { mutableStateOf("") }
    // Both password fields use plain remember, so they are emptied on configuration change or
    // recreation, while the email, mode and opt-in survive through rememberSaveable.
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var marketingOptIn by rememberSaveable { mutableStateOf(false) }
    // These three are kept as MutableState objects, not delegated vars, so the holders themselves
    // can be passed into registerAccount and signInAndAdopt for them to write into.
    val authSucceeded = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }

    // Keyed on the flag's value, the effect restarts each time the flag changes; it pops only on
    // true, and a change back to false does nothing.
    LaunchedEffect(authSucceeded.value) {
        if (authSucceeded.value) navController.popBackStack()
    }

    // Clearing the error and setting loading before the launch disables the submit button and
    // shows the spinner at once, which also blocks a second tap while the request is in flight.
    val submit: () -> Unit = {
        errorMessage.value = ""
        isLoading.value = true
        // On the view model's scope, so leaving the screen does not cut a sign-in half-way.
        mainViewModel.lifecycleScope.launch {
            // The mode and field values are read when the coroutine runs, just after the tap; the
            // mode switch is disabled while loading, so the mode cannot flip mid-request.
            if (registerMode) {
                registerAccount(
                    mainViewModel, email, password, confirmPassword, marketingOptIn,
                    authSucceeded, errorMessage, isLoading,
                )
            } else {
                signInAndAdopt(mainViewModel, email, password, authSucceeded, errorMessage, isLoading)
            }
        }
    }
    // runCatching swallows a failure to start the viewer, for example when no app handles the
    // link, so the tap then does nothing and shows no message.
    val openLink: (String) -> Unit = { url ->
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    Scaffold(
        topBar = {
            GovoriTopBar(
                title = if (registerMode) "Регистрация" else "Вход",
                onBack = { navController.popBackStack() },
                backTestTag = "authBackButton",
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .testTag("authScreen"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text(if (registerMode) "Электронная почта" else "Почта или логин") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth().testTag("authEmailInput"),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Пароль") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth().testTag("authPasswordInput"),
            )
            // Only registration shows the confirm field and the opt-in checkbox; the submit
            // button's enabled rule ignores confirmPassword, so it is passed on exactly as typed,
            // even if empty.
            if (registerMode) {
                OutlinedTextField(
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it },
                    label = { Text("Повторите пароль") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth().testTag("authConfirmPasswordInput"),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = marketingOptIn,
                        onCheckedChange = { marketingOptIn = it },
                        modifier = Modifier.testTag("authMarketingOptIn"),
                    )
                    Text("Присылать новости Govori на почту", style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The error line appears only for a non-empty message; both submit and the mode switch
            // reset it to empty, which hides it.
            if (errorMessage.value.isNotEmpty()) {
                Text(
                    errorMessage.value,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.testTag("authError"),
                )
            }
            // Enabling needs no request in flight, a non-blank email and a non-empty password: an
            // email of "  " keeps it disabled, but a password of " " enables it, since only
            // emptiness is checked.
            Button(
                onClick = submit,
                enabled = !isLoading.value && email.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().testTag("authSubmitButton"),
            ) {
                if (isLoading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(if (registerMode) "Зарегистрироваться" else "Войти")
                }
            }
            // Disabled while loading; clearing the error means a message from one mode is not left
            // showing in the other.
            TextButton(
                onClick = {
                    registerMode = !registerMode
                    errorMessage.value = ""
                },
                enabled = !isLoading.value,
                modifier = Modifier.fillMaxWidth().testTag("authSwitchModeButton"),
            ) {
                Text(if (registerMode) "Уже есть аккаунт? Войти" else "Нет аккаунта? Зарегистрироваться")
            }
            // The terms notice and its two links appear only in register mode, and both links open
            // through openLink.
            if (registerMode) {
                Text(
                    "Регистрируясь, вы принимаете условия использования и политику конфиденциальности",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        onClick = { openLink(LegalWebLinks.TERMS_URL) },
                        modifier = Modifier.testTag("authTermsLink"),
                    ) { Text("Условия использования") }
                    TextButton(
                        onClick = { openLink(LegalWebLinks.PRIVACY_URL) },
                        modifier = Modifier.testTag("authPrivacyLink"),
                    ) { Text("Политика конфиденциальности") }
                }
            }
        }
    }
}
