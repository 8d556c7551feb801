/*
 * Shows a Compose dialog that offers a new app version, downloads it when asked and hands the file
 * to the system installer. Remembered local state drives what renders: a busy flag, a progress
 * fraction, error text and the running download job. The update button's coroutine is the only
 * place that changes busy, progress and error. Every close path postpones the prompt, cancels any
 * running download and then calls onClose. Focus is requested again whenever busy or the error
 * changes, so the primary button stays reachable by D-pad.
 */
package com.example.myvpn

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Диалог обновления с D-pad фокусом. При смене состояния (загрузка,
 * сообщение об ошибке) фокус через LaunchedEffect возвращается на основную
 * кнопку диалога.
 */
@Composable
fun UpdateDialog(context: Context, info: UpdateInfo, onClose: () -> Unit) {
    // This scope belongs to the composition, so the download coroutine is cancelled if the dialog
    // leaves composition.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // Null means the fraction is unknown, and the body then shows an indeterminate bar instead of
    // a determinate one.
    val progress = remember { mutableStateOf<Float?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }
    // The job is kept so that the dismiss, OK and Later paths can cancel it; it stays null until
    // the update button is first pressed.
    val downloadJob = remember { mutableStateOf<Job?>(null) }
    val focusRequester = remember { FocusRequester() }

    // Keying the effect on busy and errorText reruns it after each change, because an error swaps
    // in a different button that carries the same requester. runCatching keeps a failed request,
    // for example one made before any button is attached, from ending the effect with an
    // exception.
    LaunchedEffect(busy.value, errorText.value) {
        runCatching { focusRequester.requestFocus() }
    }

    // A back press, or an outside click while not busy, lands in onDismissRequest, which does the
    // same as the Later button.
    AlertDialog(
        onDismissRequest = {
            UpdatePrompt.policy.postpone()
            downloadJob.value?.cancel()
            onClose()
        },
        // Во время скачивания диалог не закрывается нажатием вне его.
        properties = DialogProperties(
            dismissOnClickOutside = !busy.value
        ),
        title = { Text(context.getString(R.string.update_title)) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Once an error is set it replaces the whole body, including the size line and the
                // progress bar.
                val err = errorText.value
                if (err != null) {
                    Text(err)
                } else {
                    Text(context.getString(R.string.update_message, info.versionName))
                    // The size line appears only when sizeMegabytes returns non-null for the
                    // reported byte count.
                    val size = UpdateLogic.sizeMegabytes(info.sizeBytes)
                    if (size != null) {
                        Text(
                            context.getString(R.string.update_size, size),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    if (busy.value) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            context.getString(R.string.update_downloading),
                            style = MaterialTheme.typography.bodySmall
                        )
                        val p = progress.value
                        if (p != null) {
                            // This bar is determinate; the lambda reads the captured value p, so a
                            // new fraction shows after recomposition.
                            LinearProgressIndicator(
                                progress = { p },
                                modifier = Modifier.fillMaxWidth()
                            )
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (errorText.value != null) {
                // After an error the confirm slot becomes an OK button that only closes. It keeps
                // the focusRequester, so the effect moves focus onto it.
                TextButton(
                    modifier = Modifier
                        .focusRequester(focusRequester)
                        .dpadFocusable(),
                    onClick = {
                        UpdatePrompt.policy.postpone()
                        downloadJob.value?.cancel()
                        onClose()
                    }
                ) { Text(context.getString(R.string.update_btn_ok)) }
            } else {
                // The button is disabled while busy, so a second download cannot start. busy is
                // set before the launch, which disables the button at once.
                TextButton(
                    modifier = Modifier
                        .focusRequester(focusRequester)
                        .dpadFocusable(),
                    enabled = !busy.value,
                    onClick = {
                        busy.value = true
                        downloadJob.value = scope.launch {
                            // Each progress callback writes the fraction into state, and that
                            // recomposes the bar.
                            val result = ApiClient.downloadAndVerifyUpdate(
                                context,
                                info,
                                { frac -> progress.value = frac }
                            )
                            // busy is cleared before either outcome is handled, so the update
                            // button is enabled again if the dialog stays open.
                            busy.value = false
                            result.fold(
                                onSuccess = { apk ->
                                    try {
                                        // Передаём управление системному
                                        // установщику и откладываем повторный
                                        // показ диалога.
                                        ApiClient.launchInstaller(context, apk)
                                        // The prompt is postponed only after launchInstaller
                                        // returns without throwing.
                                        UpdatePrompt.policy.postpone()
                                        onClose()
                                    } catch (e: Exception) {
                                        // If launching the installer throws, the downloaded file
                                        // is deleted and the generic download error is shown. The
                                        // dialog then stays open with the OK button.
                                        apk.delete()
                                        errorText.value = context.getString(
                                            R.string.update_err_download
                                        )
                                    }
                                },
                                onFailure = { err ->
                                    errorText.value = err.userMessage(
                                        context,
                                        R.string.update_err_download
                                    )
                                }
                            )
                        }
                    }
                ) { Text(context.getString(R.string.update_btn_update)) }
            }
        },
        dismissButton = {
            if (errorText.value == null) {
                // Later appears only when there is no error. It has no focusRequester, so
                // requested focus always goes to the confirm button.
                TextButton(
                    // D-pad фокус для «Позже».
                    modifier = Modifier.dpadFocusable(),
                    onClick = {
                        UpdatePrompt.policy.postpone()
                        downloadJob.value?.cancel()
                        onClose()
                    }
                ) { Text(context.getString(R.string.update_btn_later)) }
            }
        }
    )
}
