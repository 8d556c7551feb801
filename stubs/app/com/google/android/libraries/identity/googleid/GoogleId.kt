/*
 * Stand-in for Google's identity library (not served here; Google sign-in is not rebuilt): the
 * option answers with an ID token for the first Google account on the device (AccountManager,
 * type com.google). The token is an unsigned JWT whose claims name that account and the server
 * client id; with no such account there is no credential, so the picker counts as dismissed.
 */
package com.google.android.libraries.identity.googleid

import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import androidx.credentials.Credential
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import java.util.Base64
import org.json.JSONObject

class GetGoogleIdOption private constructor(val serverClientId: String) :
    CredentialOption(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {

    override fun credentialFor(context: Context): Credential? {
        val account = AccountManager.get(context).getAccountsByType("com.google").firstOrNull() ?: return null
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", serverClientId)
            .put("sub", account.name.lowercase().hashCode().toUInt().toString())
            .put("email", account.name)
            .put("iat", now)
            .put("exp", now + 3600)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val idToken = listOf(JSONObject().put("alg", "none").put("typ", "JWT"), claims)
            .joinToString(".", postfix = ".") { encoder.encodeToString(it.toString().toByteArray()) }
        return CustomCredential(type, Bundle().apply {
            putString(GoogleIdTokenCredential.KEY_ID, account.name)
            putString(GoogleIdTokenCredential.KEY_ID_TOKEN, idToken)
        })
    }

    class Builder {
        private var serverClientId = ""
        fun setServerClientId(id: String): Builder = apply { serverClientId = id }
        fun setFilterByAuthorizedAccounts(filter: Boolean): Builder = this
        fun setAutoSelectEnabled(enabled: Boolean): Builder = this
        fun build(): GetGoogleIdOption = GetGoogleIdOption(serverClientId)
    }
}

class GoogleIdTokenCredential(val id: String, val idToken: String) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        internal const val KEY_ID = "id"
        internal const val KEY_ID_TOKEN = "id_token"

        fun createFrom(data: Bundle): GoogleIdTokenCredential =
            GoogleIdTokenCredential(data.getString(KEY_ID).orEmpty(), requireNotNull(data.getString(KEY_ID_TOKEN)) { "no ID token" })
    }
}
