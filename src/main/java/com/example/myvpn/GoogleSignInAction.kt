/*
 * Chains two fallible steps, getting a Google ID token and exchanging it through
 * ApiClient.googleLogin, into one Result and then reports that Result. Success shows no toast; it
 * only invokes onActivated after the busy flag is reset.
 */
package com.example.myvpn

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** "Sign in with Google": fetch an ID token, log in with it, then call [onActivated]. */
suspend fun googleSignInAction(
    context: Context,
    isGoogleSigningIn: MutableState<Boolean>,
    onActivated: () -> Unit,
) {
    val idTokenResult = GoogleSignIn.getIdToken(context)
    // A token failure passes through unchanged, so the login call is skipped and the original
    // exception reaches onFailure.
    val result = idTokenResult.fold(
        onSuccess = { idToken -> ApiClient.googleLogin(context, idToken) },
        onFailure = { Result.failure(it) },
    )
    isGoogleSigningIn.value = false
    result
        .onSuccess { onActivated() }
        .onFailure { t ->
            // Cancelled sign-in is silent: the user backed out, no error UI.
            if (t is GoogleSignIn.Cancelled) return@onFailure
            Toast.makeText(
                context,
                t.message ?: context.getString(R.string.activation_failed),
                Toast.LENGTH_LONG,
            ).show()
        }
}
