/*
 * Obtains a Google ID token through the Credential Manager account picker. getIdToken builds a
 * Google ID option, asks the manager for a credential and turns every outcome into a Result.
 * Success carries the token string, a dismissed picker gives Cancelled, and any other caught
 * exception is passed through as-is, save the caller's own cancellation, which is rethrown.
 * Callers therefore need no try block of their own.
 */
package com.example.myvpn

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlin.coroutines.cancellation.CancellationException

/**
 * Native "Continue with Google" via AndroidX Credential Manager.
 * Offered on phones/tablets only, not on TV.
 */
object GoogleSignIn {

    /** True when a Web client ID is configured AND this is a phone/tablet (not TV). */
    fun isAvailable(context: Context): Boolean =
        "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com".isNotBlank() && !ApiClient.isTvDevice(context)

    /** Runs the native account picker and returns the Google-signed ID token.
     *  A dismissed picker fails with [Cancelled]. */
    suspend fun getIdToken(context: Context): Result<String> =
        try {
            // Lists every Google account on the device rather than only previously authorized
            // ones, and always shows the picker instead of signing in silently.
            val option = GetGoogleIdOption.Builder()
                .setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(false)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build()
            val manager = CredentialManager.create(context)
            val credential = manager.getCredential(context, request).credential
            // The manager can return other credential types, and only the Google ID token type is
            // parsed here.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                Result.success(GoogleIdTokenCredential.createFrom(credential.data).idToken)
            } else {
                Result.failure(IllegalStateException("Unexpected credential type"))
            }
        } catch (e: GetCredentialCancellationException) {
            // This catch must come before the GetCredentialException catch, because it is a
            // subclass; otherwise dismissals would not map to Cancelled.
            Result.failure(Cancelled())
        } catch (e: GetCredentialException) {
            Result.failure(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Catches anything else, such as a failure while parsing the credential data, so the
            // function returns a failure instead of throwing.
            Result.failure(e)
        }

    /** User dismissed the account picker. */
    class Cancelled : Exception("cancelled")
}
