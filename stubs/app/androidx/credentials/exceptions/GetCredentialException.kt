/* Stand-in for androidx.credentials' exceptions (not served here). */
package androidx.credentials.exceptions

open class GetCredentialException(val type: String, message: String?) : Exception(message)

class GetCredentialCancellationException(message: String? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_USER_CANCELED", message)
