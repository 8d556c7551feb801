/*
 * Stand-in for androidx.credentials (Credential Manager is not served here and its sign-in service
 * is not rebuilt): the manager asks each option of the request for a credential from what the
 * device holds; an option with nothing to offer leaves the picker dismissed.
 */
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.GetCredentialCancellationException

abstract class Credential(val type: String, val data: Bundle)

open class CustomCredential(type: String, data: Bundle) : Credential(type, data)

abstract class CredentialOption(val type: String) {
    /** The credential this device can give for the option, or null. */
    abstract fun credentialFor(context: Context): Credential?
}

class GetCredentialRequest(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()
        fun addCredentialOption(option: CredentialOption): Builder = apply { options += option }
        fun build(): GetCredentialRequest = GetCredentialRequest(options.toList())
    }
}

class GetCredentialResponse(val credential: Credential)

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    companion object {
        fun create(context: Context): CredentialManager = object : CredentialManager {
            override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
                val credential = request.credentialOptions.firstNotNullOfOrNull { it.credentialFor(context) }
                    ?: throw GetCredentialCancellationException("No account was picked")
                return GetCredentialResponse(credential)
            }
        }
    }
}
