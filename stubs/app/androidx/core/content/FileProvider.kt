/*
 * Stand-in for androidx.core's FileProvider (not served here): only getUriForFile, mapping a file in
 * the app's cache or files folder to a content URI under the given authority.
 */
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

open class FileProvider {
    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (root, dir) = listOf("cache" to context.cacheDir, "files" to context.filesDir)
                .firstOrNull { (_, dir) -> path.startsWith(dir.canonicalPath + File.separator) }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .appendPath(root).appendEncodedPath(path.removePrefix(dir.canonicalPath + File.separator)).build()
        }
    }
}
